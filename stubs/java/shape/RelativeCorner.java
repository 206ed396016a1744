/*
 * Stand-in for Material Components' relative corner size (its package can't be used here):
 * a corner whose size is a fraction of the smaller side of the bounds.
 */
package shape;

public class RelativeCorner {
    public final float size;

    public RelativeCorner(float size) {
        this.size = size;
    }
}
