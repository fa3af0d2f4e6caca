/*
 * Collects a hand-drawn signature and returns it as an image file. SignView records touch points
 * into one Path and redraws it on every event. confirm() paints that view onto a white bitmap,
 * writes the bitmap as a PNG under the app's files directory and finishes with the file's absolute
 * path.
 */
package cn.ralvelor.weex.framework.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A screen to sign on. Confirming saves what was drawn as a PNG and returns RESULT_OK with its path in the
 * extra sign_result; leaving without confirming returns nothing.
 */
public class SignActivity extends Activity {
    private SignView signView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        signView = new SignView(this);
        Button confirm = new Button(this);
        confirm.setText("确定");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 gives the drawing view all the height the button leaves, so the
        // button stays at the bottom.
        layout.addView(signView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(confirm);
        setContentView(layout);
    }

    private void confirm() {
        // The bitmap takes the view's laid-out size, so confirm needs layout to have run; a width
        // or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(signView.getWidth(), signView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The view draws only its strokes, so painting white first keeps the PNG from being
        // transparent around them.
        canvas.drawColor(Color.WHITE);
        signView.draw(canvas);
        // The millisecond stamp gives each save its own file name.
        File file = new File(getFilesDir(), "sign_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            finish();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("sign_result", file.getAbsolutePath()));
        finish();
    }

    private static class SignView extends View {
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SignView(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(6);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Every event other than a press, moves and lifts included, extends the line, so each
            // new press starts a separate stroke.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
            } else {
                path.lineTo(event.getX(), event.getY());
            }
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }
    }
}
