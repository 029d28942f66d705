package com.cysalia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cysalia.service.DeviceManagementService;
import com.cysalia.service.FirebaseManagementService;
import com.cysalia.utils.FirebaseHelper;
import com.cysalia.utils.LocalContext;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Base of the tests: the app under Robolectric, its singletons cleared after each test so that the
 * next one starts like a new install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TalkieTest {

    @After
    public void clearSingletons() throws Exception {
        ShadowAudioRecord.clearSource();
        clear(LocalContext.class, "lContext");
        clear(DeviceManagementService.class, "deviceManagementService");
        clear(FirebaseManagementService.class, "instance");
        clear(FirebaseHelper.class, "instance");
        clear(FirebaseDatabase.class, "instance");
        clear(FirebaseStorage.class, "instance");
        clear(FirebaseAuth.class, "instance");
    }

    private static void clear(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * The microphone gives 20 ms of sound each 20 ms: 160 samples, or 320 bytes.
     */
    static void openMicrophone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                return readInByteArray(null, 0, sizeInShorts * 2, isBlocking) / 2;
            }

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return Math.min(320, sizeInBytes);
            }
        });
    }

    public static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, as the phone's main thread would while other
     * threads work; fails after ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idleMainLooper();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
