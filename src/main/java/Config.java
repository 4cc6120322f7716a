/**
 * Holds layout bounds, grid size, names and values; powerOfTwo gives 2^index for index of at least
 * 1, and 2 otherwise.
 */
public class Config {
  int left;
  int top;
  int right;
  int bottom;
  int width;
  int height;
  int columns;
  int rows;
  String[] names;
  public int[] values;

  protected Config() {
  }

  static int powerOfTwo(int unused, int index) {
    int result = 2;
    for (int j = 1; j < index; j++) {
      result <<= 1;
    }
    return result;
  }
}
