import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Languages: NAMCO-LANG-PACK limits the language list to its slot codes, the first choice at
 * start switches the strings, and a later choice from settings switches them again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.start("NAMCO-LANG-PACK: fr,x3");
    }

    @Test
    public void a_listLimitedAndChoiceSwitchesStrings() throws Exception {
        Emu.waitFor("language list", 30000, Emu.inState(40));
        Menu list = MenuNav.menu("selectMenu");
        assertEquals("[1, 3]", MenuNav.texts(list, "commandIds").toString());
        assertEquals("[FRANCAIS, EN S401]", MenuNav.texts(list, "labels").toString());
        MenuNav.pick("selectMenu", 1);
        Emu.waitFor("sound question", 20000, Emu.inState(41));
        assertEquals("FR S333", MenuNav.texts(MenuNav.menu("yesNoMenu"), "lines").elementAt(0));
        Emu.key(Emu.SOFT_LEFT);
        Emu.waitFor("splash", 5000, Emu.inState(42));
        Thread.sleep(1500);
        Emu.key(Emu.FIRE);
        Emu.waitFor("title menu", 10000, Emu.inState(5));
        assertEquals("FR S336", MenuNav.texts(MenuNav.menu("titleMenu"), "labels").elementAt(0));

        // Settings, language: slot x3 has no texts of its own and shows the English ones.
        MenuNav.pick("titleMenu", 4);
        Emu.waitFor("settings", 3000, Emu.inState(20));
        MenuNav.pick("settingsMenu", 0);
        Emu.waitFor("language list", 3000, Emu.inState(40));
        assertEquals("[1, 3]", MenuNav.texts(MenuNav.menu("selectMenu"), "commandIds").toString());
        MenuNav.pick("selectMenu", 3);
        Emu.waitFor("settings again", 10000, Emu.inState(20));
        assertEquals("EN S397", MenuNav.texts(MenuNav.menu("settingsMenu"), "labels").elementAt(0));
        assertEquals("x3", MenuNav.instance().getSelectedLanguage());
    }

    /** The rule the list rests on: unknown codes are dropped, and with none known all are listed. */
    @Test
    public void b_unknownCodesAreDropped() throws Exception {
        Method parse = Buffers.class.getDeclaredMethod("parseLanguagePack", String.class);
        parse.setAccessible(true);
        parse.invoke(MenuNav.instance(), "x3,zz");
        assertEquals("[x3]", MenuNav.buffers("allowedLanguages").toString());
        parse.invoke(MenuNav.instance(), "zz");
        assertNull(MenuNav.buffers("allowedLanguages"));
    }
}
