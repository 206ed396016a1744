/*
 * Stand-in for Material Components' shape appearance model (its package can't be used here):
 * four corners, clockwise from the top left.
 */
package shape;

public class ShapeModel {
    public final RelativeCorner firstCorner;
    public final RelativeCorner secondCorner;
    public final RelativeCorner thirdCorner;
    public final RelativeCorner fourthCorner;

    /** Square corners. */
    public ShapeModel() {
        firstCorner = secondCorner = thirdCorner = fourthCorner = new RelativeCorner(0);
    }

    public ShapeModel(ShapeModelBuilder builder) {
        firstCorner = builder.firstCorner;
        secondCorner = builder.secondCorner;
        thirdCorner = builder.thirdCorner;
        fourthCorner = builder.fourthCorner;
    }
}
