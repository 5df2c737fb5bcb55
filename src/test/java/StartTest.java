/*
 * Starts the game fresh through to the main menu, then checks that language 0 is selected and that
 * the first menu entry is text 8; each test's phone is stopped afterwards.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void firstStartRunsThroughToTheMainMenu() throws Exception {
        phone = Phone.toMainMenu();
        assertEquals(0, phone.num("currentLanguage"));
        // Generated texts read "language:id", so "0:8" is text 8 in language 0; a null menuItems
        // gives a failed assertion instead of an exception.
        assertEquals("0:8", phone.get("GameCanvas", "menuItems") == null ? null : ((String[]) phone.get("GameCanvas", "menuItems"))[0]);
    }
}
