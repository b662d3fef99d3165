/*
 * Converts between JSON and scenario configs in both directions. The constructor parses a request,
 * fills and validates a ScenarioFormInput through its builder, attaches the listed sensor and
 * action plugins to the network, then builds a ScenarioGoal and a ScenarioConfig and keeps them
 * with the start flag for the two getters. The static methods go the other way: a full view of a
 * config with live target probability, a shorter form that writes the keys the constructor reads,
 * a nodes-only view of a network, and a parser that reads only the goal settings.
 */
package com.ai.bayes.server.json;

import com.ai.bayes.model.BayesPropertiesUtil;
import com.ai.bayes.model.BayesianNetwork;
import com.ai.bayes.model.Condition;
import com.ai.bayes.scenario.ScenarioConfig;
import com.ai.bayes.scenario.ScenarioGoal;
import com.ai.bayes.scenario.ScenarioType;
import com.ai.bayes.server.bn.ScenarioFormInput;
import com.ai.bayes.server.bn.ScenarioFormInputBuilder;
import com.ai.util.resource.Constants;

import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * parse JSON string, create BN structure and save it as Java object
 *
 */
public class JSONBayesUtil {
	private static final Log m_log = LogFactory.getLog(JSONBayesUtil.class);

	/**
	 * Assigned as the constructor's last step, so it is set on every instance that finishes
	 * construction.
	 */
	private ScenarioConfigWrapper scenarioConfigWrapper;

	/**
	 * greeting page of the REST server
	 * @return
	 */

	public static  String handleGreetingAsHTML() {
		// Fixed page; it reads no input or state.
		return "<html>\n<header><title>Example REST server</title></header>\n<body>\nExample REST server\n</body>\n</html>";
	}

	protected class ScenarioConfigWrapper {
		ScenarioConfig scenarioConfig;
		/**
		 * Stays null when the request has no start key, because the constructor passes the
		 * unchecked cast through.
		 */
		Boolean toStart=false;
		public ScenarioConfigWrapper(ScenarioConfig scenarioConfig, Boolean toStart) {
			this.scenarioConfig = scenarioConfig;
			this.toStart = toStart;
		}
	}
	/**
	 * create the diagnnosis object from the  JSON string
	 * @param scenarioConfAsJSON JSON string 
	 * @throws Exception
	 */
	public JSONBayesUtil(String scenarioConfAsJSON) throws Exception {
		m_log.debug("scenarioConfig " + scenarioConfAsJSON);

		ScenarioFormInputBuilder scenarioFormInputBuilder = ScenarioFormInput.createBuilder();

		JSONObject jsonObject;
		try {
			// A top-level value that is not a JSON object fails on this cast; a ParseException is
			// logged and rethrown, so no instance is created.
			jsonObject= (JSONObject) new JSONParser().parse(scenarioConfAsJSON);
		} catch (ParseException e) {
			m_log.error(e.getMessage());
			e.printStackTrace();
			throw e;
		}

		String name = (String) jsonObject.get(Constants.name);
		// Read with toString, so the network may be a string or a nested JSON object; when the key
		// is absent this call throws, so it is required.
		String network = jsonObject.get(Constants.network).toString();
		String resource = (String) jsonObject.get(Constants.resource);
		String type = (String) jsonObject.get(Constants.type);
		Boolean startFlag =(Boolean)jsonObject.get(Constants.start);
		// Defaults to 10 when absent; json-simple reads whole numbers as Long, so a decimal value
		// here fails the cast.
		Long frequency = (jsonObject.get(Constants.frequency) == null) ?
				10L :  (Long) jsonObject.get(Constants.frequency);
				// This flag and the two below default to false when absent; cron stays null.
				Boolean alwaysOnFlag =  (jsonObject.get(Constants.alwaysOn) == null) ? 
						false : (Boolean)jsonObject.get(Constants.alwaysOn);
						Boolean fixedRate =  (jsonObject.get(Constants.pollingFixedRate) == null) ? 
								false : (Boolean)jsonObject.get(Constants.pollingFixedRate);

						Boolean allInParallel =  (jsonObject.get(Constants.allInParallel) == null) ? 
								false : (Boolean)jsonObject.get(Constants.allInParallel);

						String cron = (String) jsonObject.get(Constants.cron);

						scenarioFormInputBuilder.setName(name);
						// load the BN
						// - is URL?
						try {
							// The value is first tried as a class-path resource name; if that
							// fails it is parsed as a network definition itself.
							scenarioFormInputBuilder.setBayesianNetworkURL(network);
						} catch (Exception e) {
							m_log.debug("network defined in the request, try to load the network");
							scenarioFormInputBuilder.setBayesianNetwork(BayesianNetwork.load(network));
						}

						scenarioFormInputBuilder.setResourceContext(resource);
						scenarioFormInputBuilder.setScenarioType(ScenarioType.getScenarioType(type));
						// get target node value
						String target = (String) jsonObject.get(Constants.target);

						// Left unset when absent; build then rejects the request only for
						// diagnosis and troubleshooting types.
						if (target != null) {
							scenarioFormInputBuilder.setTarget(target);
						}

						// based on the result create condition
						JSONObject conditionObj = (JSONObject) jsonObject.get(Constants.condition);
						//set condition
						if ( conditionObj != null ) {
							// Threshold accepts any JSON number, but the operator must be a whole
							// number since it is cast to Long.
							Condition condition = new Condition(
									(Number) conditionObj.get(Constants.threshold), ((Long)conditionObj.get(Constants.operator)).intValue(),
									(String) conditionObj.get(Constants.stopState));
							scenarioFormInputBuilder.setCondition(condition);
						}

						// Validation happens here, before any plugin is attached, so an invalid
						// request leaves no plugin on the network.
						ScenarioFormInput input = scenarioFormInputBuilder.build();

						// attach test objects to the BN
						JSONArray jsonArray = (JSONArray) jsonObject.get(Constants.properties);
						// Each entry names a node and may carry a sensor, an action, or both.
						if ((jsonArray != null) && (jsonArray.size() > 0)) {

							// add the tests to the model
							BayesianNetwork bayesianNetwork = input.getBayesianNetwork();
							for (int i = 0; i < jsonArray.size(); i++) {
								JSONObject o = (JSONObject) jsonArray.get(i);

								String node = (String) o.get(Constants.node);
								String testName = (String) o.get(Constants.sensor);
								JSONObject testObj = (JSONObject) o.get(Constants.sensorProperties);
								String actionName = (String) o.get(Constants.action);
								JSONObject actionObj = (JSONObject) o.get(Constants.actionProperties);
								// get test properties

								// check is such node exists
								if (testName != null) {
									// add test properties
									Properties testProperties = new Properties();
									// Every sensor property is copied as-is, so values keep their
									// JSON types (Long, Boolean, String and so on) inside the
									// Properties.
									if (testObj != null) {
										for (Object key : testObj.keySet()) {
											testProperties.put(key, testObj.get(key));
										}
									}
									// add test to the model
									BayesPropertiesUtil.addSensorPlugin(bayesianNetwork, node, testName, testProperties);
								}
								// An action without a properties object is still added, with empty
								// properties and no triggering states.
								if (actionName != null) {
									// add action properties/states
									Properties actionProperties = new Properties();
									String[] triggeredStates = null;
									if (actionObj != null) {
										for (Object key : actionObj.keySet()) {
											// The states key is not copied as a property; it lists
											// the node states that trigger the action, and every
											// other key is copied.
											if (!Constants.states.equals(key)) {
												actionProperties.put(key, actionObj.get(key));
											}
											else {
												// add states for triggering the action
												JSONArray states = (JSONArray) actionObj.get(key);
												// Example: states of fail and degraded give an array
												// of length 2 in the same order; with no states key
												// the array stays null.
												triggeredStates = new String[states.size()];
												for (int k = 0; k < states.size(); k++) {
													triggeredStates[k] = (String) states.get(k);
												}
											}
										}
									}
									// add action to the model
									BayesPropertiesUtil.addActionPlugin(bayesianNetwork, node, actionName, actionProperties, triggeredStates);
								}
							}
						}

						// Target, condition and type come from the validated input; the polling
						// and scheduling settings come straight from the JSON.
						ScenarioGoal scenarioGoal = new ScenarioGoal(input.getTarget(), input.getCondition(), input.getScenarioType());
						scenarioGoal.setFixedRate(fixedRate);
						scenarioGoal.setAllInParallel(allInParallel);
						scenarioGoal.setCronText(cron);
						scenarioGoal.setAlwaysOn(alwaysOnFlag);
						scenarioGoal.setPollingFrequency(frequency.intValue());
						// The network passed here is the same object the plugins were just
						// attached to.
						ScenarioConfig scenarioConfig = new ScenarioConfig(input.getName(), input.getBayesianNetwork(), scenarioGoal);
						scenarioConfig.setResource(input.getResourceContext());

						this.scenarioConfigWrapper = new ScenarioConfigWrapper(scenarioConfig, startFlag);
	}


	/**
	 * Builds the detailed view: ID, status, type, the scheduling fields that match the type, the
	 * condition, the target with its most likely state and probability, the next commands, every
	 * node, raw test results and the serialized network.
	 */
	public static JSONObject getScenarioConfigAsJSON(ScenarioConfig scenarioConf) {
		m_log.debug("getScenarioConfigAsJSON(" +scenarioConf.getID() + ") " + scenarioConf.getName());

		BayesianNetwork  bayesianNetwork =	scenarioConf.getBayesianNetwork();
		String  targetNode = scenarioConf.getScenarioInput().getScenarioGoal().getTargetNode();
		String name = scenarioConf.getName();


		JSONObject obj = new JSONObject();
		obj.put("ID",scenarioConf.getID());
		obj.put(Constants.name, name);
		obj.put(Constants.status, scenarioConf.getScenarioStatus().toString());
		obj.put(Constants.type, scenarioConf.getScenarioType().toString() );
		// resource
		obj.put(Constants.resource, scenarioConf.getResource());

		// add here fixed rate and test frequency options(for diagnosis only)
		if ( scenarioConf.getScenarioType().equals(ScenarioType.DIAGNOSIS)) {
			// Diagnosis adds frequency, fixed rate and always-on; snapshot adds all-in-parallel;
			// scheduled adds cron and all-in-parallel; any other type adds none of them.
			obj.put(Constants.frequency, scenarioConf.getTestFrequency());
			obj.put(Constants.pollingFixedRate, scenarioConf.getScenarioInput().getScenarioGoal().isFixedRate());
			obj.put(Constants.alwaysOn, scenarioConf.getScenarioInput().getScenarioGoal().isAlwaysOn());
		}  else
			if ( scenarioConf.getScenarioType().equals(ScenarioType.SNAPSHOT)) {
				obj.put(Constants.allInParallel, scenarioConf.getScenarioInput().getScenarioGoal().isAllInParallel());

			} else if ( scenarioConf.getScenarioType().equals(ScenarioType.SCHEDULED)) {
				obj.put(Constants.cron, scenarioConf.getCron());
				obj.put(Constants.allInParallel, scenarioConf.getScenarioInput().getScenarioGoal().isAllInParallel());
			}

		// condition
		Condition condition = scenarioConf.getScenarioInput().getScenarioGoal().getCondition();
		// Target, probability and commands are written only when both the condition and the target
		// node are set.
		if ( condition != null  ) {
			JSONObject conditionObj = new JSONObject();
			conditionObj.put(Constants.stopState, condition.getStopState());
			conditionObj.put(Constants.threshold, condition.getThreshold());
			conditionObj.put(Constants.operator, condition.getOperator());
			obj.put("condition", conditionObj);

			// if condition exists target also
			if ( targetNode != null ) {
				JSONObject targetObj = new JSONObject();
				targetObj.put(Constants.name, targetNode);
				targetObj.put(Constants.state,bayesianNetwork.getMostLikelyState(targetNode));
				// get probability
				String mostLikelyState = bayesianNetwork.getMostLikelyState(targetNode);
				double prob = bayesianNetwork.queryProbabilityValue(targetNode,mostLikelyState);
				// round probability
				prob = new Double(Math.round(prob * 100000)) / 100000;
				targetObj.put(Constants.probability, prob);
				obj.put(Constants.target, targetObj);

				obj.put(Constants.commands, arrayToJSONArray(scenarioConf.getAvailableNextCommands().toArray()));
			}
		}
		// add nodes
		JSONArray array = new JSONArray();
		// Every node of the network is included, whatever the scenario type.
		for ( String node : bayesianNetwork.getAllNodes() ) {
			array.add(new JSONNode(bayesianNetwork, node));
		}
		obj.put("nodes", array);

		// show the actual test 
		if ( scenarioConf.getMapTestResult() != null ) {
			// Each result entry becomes its own one-key object, so a result map of a to 1 and b to
			// 2 gives an array of two objects.
			array = new JSONArray();
			for ( Map.Entry<String,Object> entry : scenarioConf.getMapTestResult().entrySet() ) {
				JSONObject resultObj = new JSONObject();
				resultObj.put(entry.getKey(), entry.getValue());
				array.add(resultObj);
			}
			obj.put(Constants.rawData, array);
		}
		// The network goes in as one JSON string, not as nested objects.
		obj.put(Constants.network , scenarioConf.getBayesianNetwork().toJSONString());
		return obj;
	}

	/**
	 * Shorter form without ID, node list or probabilities; it uses the same keys the constructor
	 * reads and adds the status and the given start flag.
	 */
	public static JSONObject getScenarioConfigAsJSON(ScenarioConfig scenarioConf, Boolean start) {
		m_log.debug("getScenarioConfigAsJSON " +scenarioConf.getName());
		String name = scenarioConf.getName();

		JSONObject obj = new JSONObject();
		obj.put(Constants.name , name );
		obj.put(Constants.status, scenarioConf.getScenarioStatus().toString());
		obj.put(Constants.type, scenarioConf.getScenarioType().toString());
		// resource
		obj.put(Constants.resource, scenarioConf.getResource());

		// add fixed rate and frequency flags
		// add here fixed rate and test frequency options(for diagnosis only)
		if ( scenarioConf.getScenarioType().equals(ScenarioType.DIAGNOSIS)) {
			obj.put(Constants.frequency, scenarioConf.getTestFrequency());
			obj.put(Constants.pollingFixedRate, scenarioConf.getScenarioInput().getScenarioGoal().isFixedRate());
			obj.put(Constants.alwaysOn, scenarioConf.getScenarioInput().getScenarioGoal().isAlwaysOn());
		}  else
			if ( scenarioConf.getScenarioType().equals(ScenarioType.SNAPSHOT)) {
				obj.put(Constants.allInParallel, scenarioConf.getScenarioInput().getScenarioGoal().isAllInParallel());
			} else if ( scenarioConf.getScenarioType().equals(ScenarioType.SCHEDULED)) {
				obj.put(Constants.cron, scenarioConf.getCron());
				obj.put(Constants.allInParallel, scenarioConf.getScenarioInput().getScenarioGoal().isAllInParallel());
			}


		// add start flag
		obj.put(Constants.start, start);

		// add some more info
		// target and condition
		String targetNode = scenarioConf.getScenarioInput().getScenarioGoal().getTargetNode();
		Condition condition = scenarioConf.getScenarioInput().getScenarioGoal().getCondition();

		// check that target and condition are set for diagnosis, exception otherwise
		if ( (targetNode == null || condition == null) && (scenarioConf.getScenarioType().equals(ScenarioType.DIAGNOSIS) || scenarioConf.getScenarioType().equals(ScenarioType.TROUBLESHOOTING))) {
			m_log.error("Condition or target not set");
			// Diagnosis and troubleshooting configs need both target and condition, so this form
			// fails instead of leaving them out.
			throw new RuntimeException("Condition or target not set");
		}

		// The target is written as the plain node name here, matching what the constructor reads,
		// not the object form used by the detailed view.
		if ( targetNode != null && condition != null ) {
			JSONObject conditionObj = new JSONObject();
			conditionObj.put(Constants.stopState, condition.getStopState());
			conditionObj.put(Constants.threshold, condition.getThreshold());
			conditionObj.put(Constants.operator, condition.getOperator());
			obj.put(Constants.condition, conditionObj);
			obj.put(Constants.target , targetNode);
		}

		// JSON representation of the BN
		obj.put(Constants.network, scenarioConf.getBayesianNetwork().toJSONString());

		return obj;
	}

	/**
	 * Only the node list is written; condition, scenario and network text are left out.
	 */
	public static JSONObject getBayesianNetworkAsJSON(BayesianNetwork bayesianNetwork) {
		JSONObject obj = new JSONObject();
		// BN nodes
		JSONArray array = new JSONArray();

		for ( String node  : bayesianNetwork.getAllNodes()) {
			array.add(new JSONNode(bayesianNetwork, node));
		}
		obj.put(Constants.nodes, array);
		return obj;

	}

	// helper method for building JSON arrays
	public static JSONArray arrayToJSONArray(Object [] array) {
		// Each element is stored as its toString text, so the result holds strings only; a null
		// element throws.
		JSONArray jsonArray = new JSONArray();
		for ( Object obj : array) {
			jsonArray.add(obj.toString());
		}
		return jsonArray;
	}

	/**
	 * Helper to parse condition and target from
	 * JSON object
	 * @param sc
	 * @return
	 */
	public static ScenarioGoal getTestScenarioGoal(JSONObject sc) {
		// Reads the goal settings with the constructor's defaults, but here the target is an
		// object whose name key gives the node.
		JSONObject targetObj = (JSONObject)sc.get(Constants.target);
		String type = (String) sc.get(Constants.type);
		Long frequency = (sc.get(Constants.frequency) == null) ?
				10L :  (Long) sc.get(Constants.frequency);
				Boolean alwaysOnFlag =  (sc.get(Constants.alwaysOn) == null) ? 
						false : (Boolean)sc.get(Constants.alwaysOn);
						Boolean fixedRate =  (sc.get(Constants.pollingFixedRate) == null) ? 
								false :(Boolean)sc.get(Constants.pollingFixedRate);

								Boolean allInParallel =  (sc.get(Constants.allInParallel) == null) ? 
										false : (Boolean)sc.get(Constants.allInParallel);

										String cron = (String) sc.get(Constants.cron);
										// based on the result create condition
										JSONObject conditionObj = (JSONObject) sc.get(Constants.condition);
										// needed for diagnosis

										if ( conditionObj != null ) {
											//set condition
											String stopState = (String) conditionObj.get(Constants.stopState);
											// Threshold and operator accept any JSON number and
											// are converted to double and int.
											Number thr =  (Number) conditionObj.get(Constants.threshold);
											Number operator =  (Number) conditionObj.get(Constants.operator);
											// exception otherwise
											String targetNode = (String) targetObj.get(Constants.name);
											// With a condition present, the target object must be
											// present too, since its name is read without a null
											// check.
											ScenarioGoal scenarioGoal = new ScenarioGoal(targetNode, new Condition(thr.doubleValue(),
													operator.intValue(),stopState), ScenarioType.getScenarioType(type));

											scenarioGoal.setFixedRate(fixedRate);
											scenarioGoal.setPollingFrequency(frequency.intValue());
											scenarioGoal.setCronText(cron);
											scenarioGoal.setAlwaysOn(alwaysOnFlag);
											scenarioGoal.setAllInParallel(allInParallel);
											return scenarioGoal;
										}
										// non diagnosis scenario type
										ScenarioGoal scenarioGoal = new ScenarioGoal(null, null,  ScenarioType.getScenarioType(type));
										scenarioGoal.setFixedRate(fixedRate);
										scenarioGoal.setPollingFrequency(frequency.intValue());
										scenarioGoal.setCronText(cron);
										scenarioGoal.setAlwaysOn(alwaysOnFlag);
										scenarioGoal.setAllInParallel(allInParallel);
										return scenarioGoal;
	}


	/**
	 * retrieve the scenario object
	 * @return
	 */
	public ScenarioConfig getScenarioConfig() { return this.scenarioConfigWrapper.scenarioConfig; }


	/**
	 * retrieve the start flag
	 * @return
	 */
	public Boolean getStartFlag() { return this.scenarioConfigWrapper.toStart; }
}
