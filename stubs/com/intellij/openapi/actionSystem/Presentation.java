// Stand-in for the host IDE's action presentation.
package com.intellij.openapi.actionSystem;

import java.util.function.Supplier;
import javax.swing.Icon;

public class Presentation {
  private String myText;
  private String myDescription;
  private Icon myIcon;
  private boolean myEnabled = true;
  private boolean myVisible = true;

  public String getText() { return myText; }
  public void setText(String text) { myText = text; }
  /**
   * The supplier is called once here and the string kept; the platform's Presentation keeps the
   * supplier itself.
   */
  public void setText(Supplier<String> text) { myText = text.get(); }
  public String getDescription() { return myDescription; }
  public void setDescription(Supplier<String> description) { myDescription = description.get(); }
  public Icon getIcon() { return myIcon; }
  public void setIcon(Icon icon) { myIcon = icon; }
  public boolean isEnabled() { return myEnabled; }
  public void setEnabled(boolean enabled) { myEnabled = enabled; }
  public boolean isVisible() { return myVisible; }
  public void setVisible(boolean visible) { myVisible = visible; }
  public boolean isEnabledAndVisible() { return myEnabled && myVisible; }
  public void setEnabledAndVisible(boolean value) { myEnabled = value; myVisible = value; }
}
