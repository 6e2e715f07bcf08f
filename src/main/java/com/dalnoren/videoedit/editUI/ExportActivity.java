/*
 * Lets the user pick an export style and then returns to MainActivity. Checking a radio button
 * stores its 1-based position in the group as exportStyle and enables OK. OK sends the project
 * position and the style back as extras, and Cancel returns without them.
 */
package com.dalnoren.videoedit.editUI;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.dalnoren.videoedit.MainActivity;
import com.dalnoren.videoedit.R;

public class ExportActivity extends AppCompatActivity {

    int projectPosition;
    /**
     * Starts at 1, the value sent if OK is pressed before any radio change.
     */
    int exportStyle = 1;

    Button cancelButton, okButton;
    private RadioButton originalRadio, halfSbs43Radio, halfSbs169Radio, output2dRadio;
    private RadioGroup ratioGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);


        Intent intent = getIntent();
        // Defaults to 0 when the extra is absent and is passed back unchanged on OK.
        projectPosition = intent.getIntExtra("Project_Position", 0);

        cancelButton = (Button) findViewById(R.id.btCancel);
        okButton = (Button) findViewById(R.id.btOK);

        originalRadio = (RadioButton) findViewById(R.id.original);
        halfSbs43Radio = (RadioButton) findViewById(R.id.half_sbs_4_3);
        halfSbs169Radio = (RadioButton) findViewById(R.id.half_sbs_16_9);
        output2dRadio = (RadioButton) findViewById(R.id.output_2d);

        ratioGroup = (RadioGroup) findViewById(R.id.rgroup);

        cancelButton.setOnClickListener(clickListener);
        okButton.setOnClickListener(clickListener);
        ratioGroup.setOnCheckedChangeListener(checkedChangeListener);

    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {
                case R.id.btCancel:
                    intent = new Intent(getApplication(),MainActivity.class);
                    // Adding SINGLE_TOP to CLEAR_TOP lets an existing MainActivity take the intent
                    // through onNewIntent instead of being created again.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    break;
                case R.id.btOK:
                    intent = new Intent(getApplication(),MainActivity.class);
                    // OK uses CLEAR_TOP alone and carries the position and chosen style as extras.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("Project_Position", projectPosition);
                    intent.putExtra("Export_Style", exportStyle);

                    // onClick already runs on the main thread, so runOnUiThread runs the toast at
                    // once, before startActivity.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(ExportActivity.this, "Waiting for video export..", Toast.LENGTH_LONG).show();
                        }
                    });

                    startActivity(intent);
                    break;
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            View rb = findViewById(checkedId);
            // The style is the checked view's index among the group's children plus one, so the
            // third child gives 3. All four listed buttons take the same steps; any other id
            // leaves the style and the OK button unchanged.
            int index= group.indexOfChild(rb);
            switch (checkedId) {
                case R.id.original:
                    exportStyle = index+1;
                    okButton.setEnabled(true);
                    okButton.setTextColor(0xFF727A51);
                    break;
                case R.id.half_sbs_4_3:
                    exportStyle = index+1;
                    okButton.setEnabled(true);
                    okButton.setTextColor(0xFF727A51);
                    break;
                case R.id.half_sbs_16_9:
                    exportStyle = index+1;
                    okButton.setEnabled(true);
                    okButton.setTextColor(0xFF727A51);
                    break;
                case R.id.output_2d:
                    exportStyle = index+1;
                    okButton.setEnabled(true);
                    okButton.setTextColor(0xFF727A51);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelButton = null;
        okButton = null;
        originalRadio =  null;
        halfSbs43Radio =  null;
        halfSbs169Radio =  null;
        output2dRadio = null;
        ratioGroup = null;

    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
