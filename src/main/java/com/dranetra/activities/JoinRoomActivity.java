package com.dranetra.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dranetra.ActivityNavigator;
import com.dranetra.R;
import com.dranetra.logging.LoggerFactory;

/**
 * Room screen of a session-scanning event: the room name is saved on the event, then the event
 * screen opens.
 */
public class JoinRoomActivity extends DataBaseActivity {

    private static final String TAG = "JoinRoomActivity";

    private EditText roomNameEditText;

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LoggerFactory.obtainLogger(TAG).appendLog(this, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.join_room_activity);
        getSupportActionBar().setTitle(R.string.activity_join_room_action_bar_title);

        roomNameEditText = (EditText) findViewById(R.id.join_room_name);
        if (currentEvent != null) {
            roomNameEditText.setText(currentEvent.getRoomName());
        }

        ((Button) findViewById(R.id.join_room_save_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveRoom();
            }
        });
    }

    /**
     * Saves the typed room name on the event and opens the event screen. An empty name does
     * nothing.
     */
    private void saveRoom() {
        String roomName = roomNameEditText.getText().toString().trim();
        if (roomName.isEmpty()) {
            return;
        }
        LoggerFactory.obtainLogger(TAG).appendLog(this, "Joining room: " + roomName);
        currentEvent.setRoomName(roomName);
        saveEvent(currentEvent);
        ActivityNavigator.gotoEnterEventActivity(this, dataBaseToken);
        finish();
    }
}
