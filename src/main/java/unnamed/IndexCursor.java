package unnamed;

/**
 * A menu entry, optionally with a value that can be cycled.
 *
 * The class can represent a plain menu entry if it has no value, a range
 * of numbered settings, or a list of labelled settings. The value is invalid
 * if the lower bound is greater than the upper bound.
 */
public final class IndexCursor {
  // Title of the menu item or setting.
  public String label;

  // Colour of the value; -1 by default.
  public int valueColor;

  // Current value, or MIN_VALUE if there is no value.
  public int value;

  // Lower bound
  private int min;

  // Upper bound
  private int max;

  // Optional array of labels.
  private String[] labels;

  // Construct an entry without a value.
  public IndexCursor(String newLabel) {
    // min 0 and max -1 form an empty range, so the entry has no value and next()/previous() return
    // false.
    clearLabels();
    label = newLabel;
    min = 0;
    max = -1;
    value = Integer.MIN_VALUE;
  }

  // Construct an entry whose value selects one of the given labels.
  public IndexCursor(String newLabel, String[] newLabels, int initialValue) {
    clearLabels();
    label = newLabel;
    labels = newLabels;

    // Initialize the value
    min = 0;
    // An empty label array gives max -1, which makes the value invalid.
    max = labels.length - 1;

    setValueClamped(initialValue);
  }

  // Clear the value colour and the label array.
  private void clearLabels() {
    labels = null;
    valueColor = -1;
  }

  // Replace the value with the next label and wrap if necessary
  public final boolean next() {
    if (value == Integer.MIN_VALUE) return false;
    value++;
    // Wraps around: with three labels, next() from 2 goes to 0.
    if (value > max) value = min;
    return true;
  }

  // Replace the value with the previous label and wrap if necessary
  public final boolean previous() {
    if (value == Integer.MIN_VALUE) return false;
    value--;
    // Wraps around: previous() from 0 goes to max.
    if (value < min) value = max;
    return true;
  }

  // Set the value clamped to the current range, or invalidate it
  // if the range is empty.
  private void setValueClamped(int newValue) {
    if (min > max) {
      value = Integer.MIN_VALUE;
      return;
    }

    // Clamp the value
    value = Util.clamp(newValue, min, max);
  } // end setValueClamped(int)

  // Set the lower and upper bounds of the value and clamp the
  // current value to them.
  public final void setRange(int newMin, int newMax) {
    min = newMin;
    max = newMax;
    if (min > max) {
      value = Integer.MIN_VALUE;
      return;
    }
    // An invalid value is clamped too, so it is given a value once the range becomes non-empty.
    value = Util.clamp(value, min, max);
  }

  // Retrieve the label for the current value.
  // Return null if the value is invalid.
  public final String currentLabel() {
    if (value == Integer.MIN_VALUE)
      return null;

    if (labels == null)
      return String.valueOf(value);
    return labels[value];
  } // end currentLabel()
} // end IndexCursor class
