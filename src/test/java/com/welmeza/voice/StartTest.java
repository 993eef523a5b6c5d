package com.welmeza.voice;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.welmeza.voice.fragment.HomeFragment;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app's start. Also leaves a screenshot of the main screen in target/screenshots. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

    @Test
    public void startOpensMainActivityWithFourTabs() throws Exception {
        horn("127.0.0.2", "H1");
        store("127.0.0.2", "H1", "IPTRUMPET", false);
        start();
        assertTrue(main.getSupportFragmentManager().getFragments().get(0) instanceof HomeFragment);
        for (int id : new int[]{R.id.rb_manage, R.id.rb_device, R.id.rb_system, R.id.rb_home}) {
            tab(id);
        }
        assertEquals(4, main.getSupportFragmentManager().getFragments().size());
        assertTrue(visibleFragmentView().findViewById(R.id.rv_content).isShown());

        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        // mkdirs returns false when the folder already exists, so its result is ignored, and a
        // later run overwrites main.png.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "main.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
