/*
 * Stand-in for Material Components' shape drawable (its package can't be used here): a fill
 * colour and a shape model whose corners are sized from the bounds; GradientDrawable draws it.
 */
package shape;

import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;

public class ShapedDrawable extends GradientDrawable {
    public final DrawableState drawableState = new DrawableState();

    public static class DrawableState {
        public ShapeModel shapeModel = new ShapeModel();
    }

    public void setShapeAppearanceModel(ShapeModel model) {
        drawableState.shapeModel = model;
        updateCorners(getBounds());
    }

    public void setFillColor(ColorStateList color) {
        setColor(color);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateCorners(bounds);
    }

    private void updateCorners(Rect bounds) {
        float side = Math.min(bounds.width(), bounds.height());
        ShapeModel model = drawableState.shapeModel;
        float first = model.firstCorner.size * side;
        float second = model.secondCorner.size * side;
        float third = model.thirdCorner.size * side;
        float fourth = model.fourthCorner.size * side;
        setCornerRadii(new float[] {first, first, second, second, third, third, fourth, fourth});
    }
}
