/**
 * Holds a Resources reference and offers a static helper that maps an integer from one range onto
 * another, with clamping and rounding.
 */
public class BaseStep {
  private Resources resources;

  public BaseStep(Resources resources) {
    this.resources = resources;
  }

  public final Resources getResources() {
    return resources;
  }

  /**
   * Clamps value into min..max, scales it linearly, rounds half up, then clamps again. For
   * example, 5 in 0..10 mapped to 0..100 gives 0.5 * 100 = 50.
   */
  protected static int mapRange(int value, int min, int max, int outMin, int outMax) {
    if (value < min) {
      value = min;
    } else if (value > max) {
      value = max;
    }

    float ratio = ((float)(value - min) / (float)(max - min)) * (float)(outMax - outMin);
    int result = (int)Math.floor(ratio + 0.5) + outMin;

    if(result < outMin) {
      result = outMin;
    } else if(result > outMax) {
      result = outMax;
    }
    
    return result;
  }
}
