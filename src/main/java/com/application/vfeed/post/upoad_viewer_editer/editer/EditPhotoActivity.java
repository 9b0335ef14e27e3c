package com.application.vfeed.post.upoad_viewer_editer.editer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.application.vfeed.R;

/**
 * Photo editor screen: hosts EditPhotoFragment for the image at the "path" extra. On save the
 * edited image is written back to that path and RESULT_OK is returned with the same "path".
 */
public class EditPhotoActivity extends AppCompatActivity {

    public static void start(Activity activity, String path, int requestCode) {
        Intent intent = new Intent(activity, EditPhotoActivity.class);
        intent.putExtra("path", path);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_photo);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.edit_photo_container, EditPhotoFragment.newInstance(getIntent().getStringExtra("path")))
                    .commit();
        }
    }
}
