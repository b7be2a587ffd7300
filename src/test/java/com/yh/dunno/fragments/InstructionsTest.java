/*
 * Checks the instruction overlays on the create and select screens. On each overlay, every "Got
 * it" hides its own instruction, and once all three are dismissed the overlay itself goes; a newly
 * built activity then starts with both overlays hidden. Skip hides both overlays only in the
 * current activity, and a new one shows them again. Building a second activity is how the tests
 * tell what was remembered.
 */
package com.yh.dunno.fragments;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.yh.dunno.AppTest;
import com.yh.dunno.R;
import com.yh.dunno.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InstructionsTest extends AppTest {

    /**
     * setup runs the activity through resume, so both fragments' overlays are laid out when the
     * helper returns.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void gotItHidesEachInstructionAndTheOverlayGoesForGoodOnceAllAre() {
        signIn();
        MainActivity activity = start();
        // Each row holds the overlay's id at index 0, followed by pairs of an instruction view and
        // its "Got it" button.
        int[][] overlays = {
                {R.id.fragment_create_overlay_view,
                        R.id.fragment_create_overlay_option1_instruction_view, R.id.fragment_create_overlay_option1_instruction_button_got_it,
                        R.id.fragment_create_overlay_option2_instruction_view, R.id.fragment_create_overlay_option2_instruction_button_got_it,
                        R.id.fragment_create_overlay_post_instruction_view, R.id.fragment_create_overlay_post_instruction_button_got_it},
                {R.id.image_and_buttons_section_overlay,
                        R.id.fragment_select_overlay_image_instruction_area, R.id.fragment_select_overlay_button_image_instruction,
                        R.id.fragment_select_overlay_like_instruction_area, R.id.fragment_select_overlay_button_like_instruction,
                        R.id.fragment_select_overlay_skip_instruction_area, R.id.fragment_select_overlay_button_skip_instruction}};
        for (int[] overlay : overlays) {
            // i steps by two over the pairs: in a row of seven ids i is 1, 3 and 5, so overlay[i +
            // 1] is the button for the view at overlay[i].
            for (int i = 1; i < overlay.length; i += 2) {
                // The overlay must stay visible as long as any of its instructions has not been
                // dismissed.
                assertEquals(View.VISIBLE, visibility(activity, overlay[0]));
                assertEquals(View.VISIBLE, visibility(activity, overlay[i]));
                activity.findViewById(overlay[i + 1]).performClick();
                assertEquals(View.GONE, visibility(activity, overlay[i]));
            }
            // Once the last pair is dismissed the overlay itself is gone.
            assertEquals(View.GONE, visibility(activity, overlay[0]));
        }

        // A new activity must find both overlays hidden, so their dismissal outlives the first
        // activity.
        MainActivity next = start();
        assertEquals(View.GONE, visibility(next, R.id.fragment_create_overlay_view));
        assertEquals(View.GONE, visibility(next, R.id.image_and_buttons_section_overlay));
    }

    @Test
    public void skipHidesTheOverlayForNowOnly() {
        signIn();
        MainActivity activity = start();
        // Skip on each screen hides that screen's whole overlay at once.
        activity.findViewById(R.id.fragment_create_overlay_button_skip).performClick();
        activity.findViewById(R.id.fragment_select_overlay_button_skip).performClick();
        assertEquals(View.GONE, visibility(activity, R.id.fragment_create_overlay_view));
        assertEquals(View.GONE, visibility(activity, R.id.image_and_buttons_section_overlay));

        MainActivity next = start();
        // Both overlays are back in a new activity, so a skip is not remembered.
        assertEquals(View.VISIBLE, visibility(next, R.id.fragment_create_overlay_view));
        assertEquals(View.VISIBLE, visibility(next, R.id.image_and_buttons_section_overlay));
    }
}
