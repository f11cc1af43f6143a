/**
 * Plain holder for pixel byte arrays with offset and length tables.
 */
public final class ImageData{
	public byte[][] pixels;
	public int[] offsets;
	public int[] lengths;

	public ImageData(){

	}
}
