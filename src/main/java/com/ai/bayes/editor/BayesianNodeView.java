package com.ai.bayes.editor;

import com.ai.util.swing.SwingUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.TextLayout;

import org.jgraph.graph.CellViewRenderer;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.VertexRenderer;
import org.jgraph.graph.VertexView;

/**
 * Vertex view that draws a Bayesian node as a circle.
 *
 */
public class BayesianNodeView extends VertexView
{

  /**
   * Use one renderer for all cells. The renderer does not use any instance
   * specific information but reads its values from the view passed into to
   * the get-method.
   */
  private static Renderer m_renderer = new Renderer();

  public static final int RADIUS = 25;

  /**
   * Creates a view for the given cell
   */
  public BayesianNodeView(Object cell)
  {
    super(cell);
  }

  /**
   * Use a shared renderer for all cells
   */
  public CellViewRenderer getRenderer()
  {
    return m_renderer;
  }

  /**
   * A renderer that draws the node circle, its tags and its label.
   */
  static class Renderer extends VertexRenderer
  {

    /**
     * Side length in pixels of the triangular selection handles drawn at each corner of the RADIUS
     * square.
     */
    public static final int CORNER = 7;

    /**
     * Returns the preferred size of this component. The preferred size is
     * a hint for a layout manager about the portion of space an object would
     * ideally get in a infinite space.
     *
     * @return the current preferred size for this cell renderer
     */
    public Dimension getPreferredSize()
    {
      DefaultGraphCell cell = (DefaultGraphCell) view.getCell();
      TextLayout layout = new TextLayout(cell.getUserObject().toString(),
                                         getFont(), getFontMetrics(getFont()).getFontRenderContext());
      // The width leaves room for the circle plus the label text to its right; for example, a 40
      // px wide label gives 25 + 7 + 40 = 72 by 32.
      return new Dimension((int) (RADIUS + 7 + layout
          .getBounds().getWidth()), RADIUS + 7);
    }

    /**
     * Paints the circular node, its tags and the text label.
     */
    public void paint(Graphics g)
    {
      Graphics2D g2d = (Graphics2D)g;
      DefaultGraphCell cell = (DefaultGraphCell) view.getCell();
      g2d.setColor(getBackground());
      // Fill and outline share one inset so the border stays inside the RADIUS-square bounds.
      g2d.fillOval(borderWidth, borderWidth, RADIUS-borderWidth-1, RADIUS-borderWidth-1);

      g2d.setColor(GraphConstants.getLineColor(cell.getAttributes()));
      g2d.drawOval(borderWidth, borderWidth, RADIUS-borderWidth-1, RADIUS-borderWidth-1);

      // A "T" value draws three concentric rings of radius 2, 5 and 8 at width 2; any other value
      // is drawn as text inside the circle.
      String tag = (String) cell.getAttributes().get("T");
      String actionTag = (String) cell.getAttributes().get("ACTION_TAG");
      String testTag = (String) cell.getAttributes().get("TEST_TAG");
      if(tag != null) {
        if(tag.equals("T")) {
          g2d.setStroke(new BasicStroke(2.0f));
          for(int i=2; i<10; i+=3) {
            g2d.drawOval(RADIUS/2-i,RADIUS/2-i,2*i+1,2*i+1);
          }
        }
        else {
          g2d.drawString(tag, 10,18);
        }
      }
      if(testTag != null) {
        g2d.setColor(Color.BLACK);
        g2d.setFont(new Font("Arial",Font.ITALIC,10));
        // Tag captions go below the circle at y = 35; when both are present, the action caption
        // moves down 10 px to y = 45.
        g2d.drawString("sensor: "+testTag,0,RADIUS+10);

        // The sensor icon is scaled to the 25 by 25 node box and covers the top-left of the
        // circle.
        g2d.drawImage(SwingUtils.createImageIconOriginalSize("sensor.png").getImage(),0,0,RADIUS,RADIUS,null);
      }
      if(actionTag != null) {
        g2d.setColor(Color.BLACK);
        int offset = (testTag == null) ? 0 : 10;
        g2d.setFont(new Font("Arial",Font.ITALIC,10));
        g2d.drawString("action: "+actionTag,0,RADIUS+10+offset);
      }
      g2d.setColor(GraphConstants.getLineColor(cell
          .getAttributes()));

      if (selected)
      {
        g2d.setColor(Color.DARK_GRAY);
        /**
         * Paint the resize handles
         */
        /* upper left */
        g2d.fillPolygon(new int[]{0, CORNER, 0},
                        new int[]{0, 0, CORNER}, 3);
        /* upper right */
        g2d.fillPolygon(new int[]{0 + RADIUS - CORNER, 0 + RADIUS,
                        0 + RADIUS},
                        new int[]{0, 0, CORNER}, 3);
        /* lower left */
        g2d.fillPolygon(new int[]{0, CORNER, 0},
                        new int[]{0 + RADIUS - CORNER,
                        0 + RADIUS, 0 + RADIUS}, 3);
        /* lower right */
        g2d
            .fillPolygon(new int[]{0 + RADIUS - CORNER,
                         0 + RADIUS, 0 + RADIUS},
                         new int[]{0 + RADIUS, 0 + RADIUS,
                         0 + RADIUS - CORNER}, 3);
      }

      g2d.setFont(new Font("Arial", Font.PLAIN, 14));
      // The node name is drawn 5 px right of the circle, which is the extra width reserved by
      // getPreferredSize.
      g2d.drawString(cell.getUserObject().toString(), RADIUS+5, 20);
    }
  } // End of Renderer

}
