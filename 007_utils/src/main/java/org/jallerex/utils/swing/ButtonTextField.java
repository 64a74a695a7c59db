package org.jallerex.utils.swing;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.ButtonModel;
import javax.swing.JButton;

/**
 * Text field extension whith button on the right side of the component.
 */
public class ButtonTextField extends MyTextField
{
  /**
   * Display button.
   */
  private JButton button;
  /**
   * Original insets of the text field. Used to set margins when component size
   * changes.
   */
  private Insets originalInsets;
  /**
   * Display button model.
   */
  private ButtonModel buttonModel;
  
  public ButtonTextField()
  {
    init();
  }
  
  public ButtonTextField(String text, boolean opaque)
  {
    super(text);
    init(opaque);
  }
  
  public ButtonTextField(JButton button)
  {
    init();
    setButton(button);
  }
  
  /**
   * Call super.paint() and then paint the button on the right side.
   */
  @Override
  public void paint(Graphics g)
  {
    super.paint(g);
    if (button != null)
    {
      // Translate origin.
      g.translate(getWidth() - button.getWidth(), 0);
      // Paint button.
      button.paint(g);
    }
  }
  
  private void init()
  {
    init(false);
  }
  
  /**
   * Initialize the component.
   */
  private void init(boolean opaque)
  {
    setOpaque(opaque);
    
    originalInsets = getMargin();
    addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e)
      {
        // Set the button size.
        button.setSize(button.getPreferredSize().width, getHeight());
        setMargin(new Insets(originalInsets.top, originalInsets.left, 
          originalInsets.bottom, 
          originalInsets.right + button.getWidth() + 1));
      }
    });
    // Track mouse entered, exited, pressed and released events.
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseEntered(MouseEvent e)
      {
        updateModel(e);
      }

      @Override
      public void mousePressed(MouseEvent e)
      {
        updateModel(e);
      }

      @Override
      public void mouseReleased(MouseEvent e)
      {
        updateModel(e);
      }

      @Override
      public void mouseExited(MouseEvent e)
      {
        updateModel(e);
      }
    });
    // Track mouse moved and dragged events.
    addMouseMotionListener(new MouseMotionAdapter() {
      @Override
      public void mouseMoved(MouseEvent e)
      {
        updateModel(e);
      }
      
      @Override
      public void mouseDragged(MouseEvent e)
      {
        updateModel(e);
      }
    });
    // Add for Ctrl+Space.
    addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e)
      {
        if (e.getKeyChar() == ' ' && e.isControlDown() && 
            !e.isShiftDown() && !e.isAltDown())
        {
          button.doClick();
          e.consume();
        }
      }
    });
  }
  
  protected void updateModel(MouseEvent e)
  {
    boolean overButton = 
        e.getX() > getWidth() - button.getWidth() &&
        e.getY() >= 0 && e.getY() < getHeight();
    boolean pressed = (e.getModifiersEx() & 
        InputEvent.BUTTON1_DOWN_MASK) != 0;
    boolean rollover = overButton;
    boolean armed = overButton && pressed;

    // Repaint when model disagree with (x, y).
    // Rollover.
    if (buttonModel.isRollover() != rollover)
    {
      buttonModel.setRollover(rollover);
      repaintButton();
      // Set cursor when mouse goes in or out of the button.
      setCursor(rollover?
        Cursor.getDefaultCursor(): 
        Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
    }
    // Pressed.
    if (buttonModel.isPressed() != pressed)
    {
      // Click the button when mouse released over the button.
      if (!pressed && buttonModel.isArmed()) button.doClick();
      buttonModel.setPressed(armed);
      repaintButton();
    }
    // Armed. 
    if (buttonModel.isArmed() != armed)
    {
      buttonModel.setArmed(armed);
      repaintButton();
    }
  }

  private void repaintButton()
  {
    repaint(getWidth() - button.getWidth(), 0, button.getWidth(), getHeight());
  }
  
  /**
   * Set the button. Changes its margin and opaque property.
   */
  public void setButton(JButton button)
  {
    this.button = button;
    button.setOpaque(false);
    this.buttonModel = button.getModel();
    button.setMargin(new Insets(0, 2, 0, 2));
    // Forces UI refresh to change the margin.
    button.setModel(buttonModel);
  }
}
