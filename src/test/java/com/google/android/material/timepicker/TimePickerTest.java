/*
 * Robolectric tests of the clock face, its hand, the label accessibility delegate and the
 * chip/input combo. Each test builds views inside one set-up activity. show() attaches a view at
 * 400 x 400 px, and settle() then runs the main looper for 100 ms so that posted relayouts and
 * pre-draw listeners take effect before the assertions. The tests cover the background shape, the
 * batching of relayouts after children are added, radius sizing on the first pre-draw while shown,
 * label accessibility nodes with click selection, and two-digit chip formatting.
 */
package com.google.android.material.timepicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.zendanex.quest_cast_service.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimePickerTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh activity.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Shows the view at 400 x 400 px and lets the main looper run. */
    void show(View view) {
        activity.setContentView(view, new ViewGroup.LayoutParams(400, 400));
        settle();
    }

    static void settle() {
        // Advancing the looper 100 ms runs posted runnables and pending pre-draw passes, which the
        // tests check afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void backgroundIsRoundWhiteAndOnlyItsFillChanges() {
        ClockFaceView face = new ClockFaceView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.materialCircleRadius, "40px").build());
        assertEquals(40, face.radius);
        MaterialShapeDrawable background = (MaterialShapeDrawable) face.getBackground();
        // For 100 x 60 bounds, corners of 30 are half the shorter side, which gives fully round
        // ends.
        float[] round = {30, 30, 30, 30};
        assertArrayEquals(round, corners(background.getShapeAppearanceModel(), new RectF(0, 0, 100, 60)), 0);
        assertEquals(Color.WHITE, background.getFillColor().getDefaultColor());

        // A colour change must keep the same drawable and its shape and change only the fill.
        face.setBackgroundColor(Color.BLUE);
        assertSame(background, face.getBackground());
        assertEquals(Color.BLUE, background.getFillColor().getDefaultColor());
        assertArrayEquals(round, corners(background.getShapeAppearanceModel(), new RectF(0, 0, 100, 60)), 0);
    }

    static float[] corners(ShapeAppearanceModel shape, RectF bounds) {
        return new float[] {shape.getTopLeftCornerSize().getCornerSize(bounds), shape.getTopRightCornerSize().getCornerSize(bounds),
                shape.getBottomRightCornerSize().getCornerSize(bounds), shape.getBottomLeftCornerSize().getCornerSize(bounds)};
    }

    @Test
    public void addedChildrenGetIdsAndOneRelayout() {
        // A one-element array lets the anonymous subclass count its calls.
        int[] layouts = {0};
        ClockFaceView face = new ClockFaceView(activity, null) {
            @Override
            public void updateLayoutParams() {
                layouts[0]++;
                super.updateLayoutParams();
            }
        };
        show(face);
        // Resetting after show() means only the relayouts caused by the two additions are counted.
        layouts[0] = 0;
        TextView first = new TextView(activity);
        face.addView(first);
        face.addView(new TextView(activity));
        // Checked before the looper runs, so the id must be assigned inside addView itself.
        assertNotEquals(View.NO_ID, first.getId());
        settle();
        // Two additions must collapse into a single posted relayout.
        assertEquals(1, layouts[0]);
        assertEquals(0, first.getTag(R.id.material_value_index));
    }

    @Test
    public void firstPreDrawWhileShownSizesRadius() {
        ClockFaceView face = new ClockFaceView(activity, null);
        // While the view is invisible, the pre-draw listener keeps returning true without sizing
        // anything.
        face.setVisibility(View.INVISIBLE);
        show(face);
        assertEquals(0, face.radius);
        face.setVisibility(View.VISIBLE);
        settle();
        // Half of the 400 px height is 200, minus the selector radius and the label padding.
        assertEquals(200 - face.clockHandView.selectorRadius - face.labelPadding, face.radius);
        assertEquals(face.radius, face.clockHandView.circleRadius);
    }

    @Test
    public void labelsAreAccessibleAndClickSelects() {
        ClockFaceView face = new ClockFaceView(activity, null);
        show(face);
        for (int i = 0; i < 12; i++) {
            TextView label = new TextView(activity);
            label.setText(String.valueOf(i));
            face.addView(label);
        }
        settle();
        TextView three = face.labels.get(3);
        AccessibilityNodeInfo info = three.createAccessibilityNodeInfo();
        // Label 3 must be traversed after label 2, the chain that the delegate builds from the
        // index tags.
        assertEquals(AccessibilityNodeInfo.obtain(face.labels.get(2)), info.getTraversalAfter());
        assertEquals(3, info.getCollectionItemInfo().getColumnIndex());
        // The hand's angle starts at 0, so label 0 is selected rather than label 3.
        assertFalse(info.getCollectionItemInfo().isSelected());
        assertTrue(info.isClickable() && info.getActionList().contains(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK));

        // The click is replayed as a touch at label 3's centre; the test expects the hand to turn
        // there and select that label.
        assertTrue(three.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null));
        assertTrue(three.isSelected());
        assertFalse(face.labels.get(0).isSelected());
        assertTrue(three.createAccessibilityNodeInfo().getCollectionItemInfo().isSelected());
    }

    @Test
    public void chipShowsTypedValueWithTwoDigits() {
        ChipTextInputComboView combo = new ChipTextInputComboView(activity, null);
        combo.editText.setText("7");
        // "7" parses to 7, and the %02d pattern turns it into "07".
        assertEquals("07", combo.chip.getText().toString());
        combo.editText.setText("");
        assertEquals("00", combo.chip.getText().toString());
        combo.editText.setText("7");
        // "x" does not parse, so formatText returns null and the chip falls back to "00".
        combo.editText.setText("x");
        assertEquals("00", combo.chip.getText().toString());
    }
}
