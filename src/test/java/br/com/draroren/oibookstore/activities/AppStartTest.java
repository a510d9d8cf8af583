package br.com.draroren.oibookstore.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import br.com.draroren.oibookstore.AppTestSupport;

/**
 * The app starts from its launcher, binds BookServices, initialises its facades against the
 * store stand-in and opens the store home. Also the README's start command: it prints the screen
 * reached.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsFromSplashToRecommendedBooks() throws Exception {
        final Intent next = AppTestSupport.startApp();
        System.out.println("Reached screen: " + next.getComponent().getShortClassName());
        assertEquals(RecommendedBooksActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Controller.getInstance().isControllerReady());
    }
}
