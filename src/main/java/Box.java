/**
 * Holds four integers: a position x, y and a size width, height.
 */
public class Box {

	int x;
	int y;
	int width;
	int height;
}
