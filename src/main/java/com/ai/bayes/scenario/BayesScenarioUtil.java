/*
 * Builds scenarios for child networks linked to nodes of a Bayesian network, and creates listeners
 * that copy test results into a network as observations. loadNodeDefinedScenarios loads each
 * linked network and wraps it in a scenario with a copy of the given goal. On each successful
 * result, a propagation listener shifts inferred states along the node's Markov chain. It then
 * sets the result as an observation in the parent or child network, flooding child observations
 * into the parent for nodes both share. setObservation is the common step that checks the result
 * and the node before writing.
 */
package com.ai.bayes.scenario;

import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.ScenarioFactory;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javabayes.jb.io.in.ParseException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BayesScenarioUtil {
    private static final Log m_log = LogFactory.getLog(BayesScenarioUtil.class);
    /**
     * Selects which network a propagation listener writes to: PARENT uses the parent network, and
     * CHILD uses the child network plus flooding to the parent.
     */
    public enum BNType {CHILD,PARENT}

    public static List<Scenario> loadNodeDefinedScenarios(BayesianNetwork bayesianNetwork, final ScenarioGoal goal) {
        String methodWithParams = "loadNodeDefinedScenarios()";
        m_log.debug(methodWithParams);
        ArrayList<Scenario> scenarios = new ArrayList<Scenario>();
        for (String node : bayesianNetwork.getAllBNNodes()) {
            // Only nodes with a linked network URL produce a scenario; a node whose network fails
            // to load or parse is logged and skipped, and the remaining nodes are still processed.
            URL bnUrl = bayesianNetwork.getBNUrl(node);
            if (bnUrl != null) {
                try {
                    BayesianNetwork bn = BayesianNetwork.loadFromURL(bnUrl);
                    // The goal is cloned per node, so setting its target and always-on flag does
                    // not change the caller's goal or the other scenarios.
                    ScenarioGoal scenarioGoal = goal.clone();
                    scenarioGoal.setTargetNode (node);
                    scenarioGoal.setAlwaysOn(true);
                    ScenarioInput scenarioInput = new ScenarioInput(bn, scenarioGoal);
                    m_log.debug(methodWithParams + " add new tests scenario for the node " + scenarioGoal.getTargetNode());
                    scenarios.add(ScenarioFactory.getScenario(scenarioInput));
                } catch (IOException e1) {
                    m_log.error(methodWithParams + " " +e1.getLocalizedMessage());
                    e1.printStackTrace();
                } catch (ParseException e1) {
                    m_log.error(methodWithParams + " " +e1.getLocalizedMessage());
                    e1.printStackTrace();
                }
            }
        }
        return scenarios;
    }

    public static TestScenarioListener createNetworkPropagationListener(final BayesianNetwork networkParent, final ScenarioGoal scenarioGoal, BNType bnType) {
        // Without a child network, a CHILD listener finds no network and ignores every result, so
        // this form only produces working PARENT listeners.
        return createNetworkPropagationListener(networkParent,null,scenarioGoal, bnType);
    }

    public static TestScenarioListener createNetworkPropagationListener(final BayesianNetwork networkParent, final BayesianNetwork network, final ScenarioGoal scenarioGoal, BNType bnType) {

        // Holds the networks and the target captured at creation; the target is the goal's target
        // node at that moment, so later changes to the goal are not seen.
        class NetworkPropagationListener implements TestScenarioListener {
            BNType bnType;
            BayesianNetwork networkChild;
            BayesianNetwork networkParent;
            String target;

            public NetworkPropagationListener(BayesianNetwork networkParent, BayesianNetwork network, String target, BNType bnType) {

                this.bnType = bnType;
                this.networkChild = network;
                this.networkParent = networkParent;
                this.target = target;
            }

            @Override
            public void processTestResult(String node, TestResult res) {
                String methodWithParams = "NetworkPropagationListener["+bnType+"]: processTestResult("+node+","+res.getName()+","+res.getObserverState()+")";
                m_log.debug(methodWithParams);
                // Failed results are ignored here, before any network is touched.
                if (!res.isSuccess()) {
                    m_log.warn(methodWithParams + " result is not success ");
                    return;
                }
                BayesianNetwork bn = networkChild;
                if (BNType.PARENT.equals(bnType)) {
                    bn = networkParent;
                }
                if (bn == null) {
                    m_log.warn(methodWithParams + " network not correct");
                    return;
                }
                // update n-1 variables - down to the root node up to the node under diagnosis.
                try {
                    String markovNode = bn.getMarkovNode(node);
                    String state=null;
                    // Walks the chain from the node through getMarkovNode, giving each next node
                    // the inferred state that its predecessor had before being overwritten. With a
                    // chain A to B to C, B is observed in A's inferred state, and C in the state B
                    // had before B's observation was set; the walk stops at a node with no Markov
                    // node.
                    String previousState = bn.getInferredState(node);

                    while (markovNode != null) {
                        m_log.debug(methodWithParams + " found n-1 node " + markovNode);
                        state=previousState;
                        previousState = bn.getInferredState(markovNode);
                        bn.setObservation(markovNode,state);
                        markovNode = bn.getMarkovNode(markovNode);
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                    m_log.warn(methodWithParams + e.getMessage());
                }
                if (BNType.PARENT.equals(bnType)) {
                    // In a PARENT listener the target node's own result is not set as an
                    // observation, although the Markov walk above has already run for it.
                    if (!node.equals(target))
                    setObservation(networkParent,node,res);
                    else
                        m_log.debug(methodWithParams + " skip the injection to the BIF since this is a target node");
                }
                if (BNType.CHILD.equals(bnType)) {
                    m_log.debug(methodWithParams + " child node");
                    setObservation(networkChild,node,res);
                    if (networkParent != null)   // we need to flood the observations to the parent
                    {
                        m_log.debug(methodWithParams + " flood observations to the parent");
                        // Every child node that the parent also has and that the child marks as
                        // defined receives this same result in the parent, so all such shared
                        // nodes get the observed state or states of the one result.
                        for (String n : networkChild.getAllNodes()) {
                            if (networkParent.getAllNodes().contains(n))
                            {
                                if (networkChild.isNodeDefined(n))
                                    setObservation (networkParent,n,res);
                            }
                        }
                    }
                }
            }
        }
        return new NetworkPropagationListener(networkParent,network,scenarioGoal.getTargetNode(), bnType);
    }
    private static void setObservation (BayesianNetwork bayesianNetwork, String node, TestResult testResult) {
        String methodWithParams = "setObservation(" + node + ")" + " ; with TestResult = " + testResult.getName();
        m_log.debug(methodWithParams);

        if (!testResult.isSuccess()) {
            m_log.warn("test result is not a success");
            return;
        }
        // A node the network does not contain is logged and ignored rather than treated as an
        // error.
        if (!bayesianNetwork.getAllNodes().contains(node)) {
            m_log.warn("node " + node + " not know but the network");
            return;
        }
        // A list of observed states takes precedence; the single observed state is used only when
        // that list is null.
        if (testResult.getObserverStates() == null)
            bayesianNetwork.setObservation(node,testResult.getObserverState());
        else
            bayesianNetwork.setObservations(node,testResult.getObserverStates());
    }
}
