/*
 * Screen that only supplies the activity_game_play layout to its base class.
 */
package com.galtavel.galtavel;

public class TrivialDriveActivity extends BaseLayoutActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_game_play;
    }

}
