public class Animation2 {

	int frameWidth;
	int frameCount;
	int[] frames;
	int delay;
	
}
