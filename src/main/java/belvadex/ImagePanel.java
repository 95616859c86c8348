package belvadex;

import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * A panel that paints the picture it is given.
 */
public class ImagePanel extends JPanel {
    ImageIcon icon;

    public ImagePanel(ImageIcon icon) {
        this.icon=icon;
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (icon!=null)
        {
            icon.paintIcon(this,g,0,0);
        }
    }
}
