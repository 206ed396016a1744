/*
 * Stand-in for Material Components' shape appearance model builder (its package can't be used
 * here): starts from a model's corners.
 */
package shape;

public class ShapeModelBuilder {
    public RelativeCorner firstCorner;
    public RelativeCorner secondCorner;
    public RelativeCorner thirdCorner;
    public RelativeCorner fourthCorner;

    public ShapeModelBuilder(ShapeModel model) {
        firstCorner = model.firstCorner;
        secondCorner = model.secondCorner;
        thirdCorner = model.thirdCorner;
        fourthCorner = model.fourthCorner;
    }
}
