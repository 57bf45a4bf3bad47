/*
 * Screen that shows the text passed in the "text" extra; Save returns RESULT_OK with an empty
 * intent and closes.
 */
package com.galrinex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class GroupActionReport extends AppCompatActivity{
    TextView tv_statics;
    Button btn_save;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_action_report);
        tv_statics = findViewById(R.id.tv_statics);

        btn_save = findViewById(R.id.btn_save);

        btn_save.setOnClickListener(view -> {
            // No data is put into the result; the caller only learns that Save was pressed.
            Intent returnIntent = new Intent();
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        });


        // A missing extra gives null, which TextView shows as empty text.
        String text = getIntent().getStringExtra("text");
        tv_statics.setText(text);
    }
}
