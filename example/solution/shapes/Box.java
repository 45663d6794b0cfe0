/*
 * Same two fields plus area(), which returns width times height, so 6.
 */
package shapes;

public class Box {

    int width = 2;

    int height = 3;

    public int area() {
        return width * height;
    }
}
