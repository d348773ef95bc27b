/*
 * Tests the FET window by launching it through FET.main, locating its frame by title and driving
 * its components from the test thread. Clicks that open a modal chooser or message are posted with
 * invokeLater, and the test thread then polls the showing dialogs, answers them on the event
 * thread and reads back the result. The tests cover filling and clearing the path list, an encrypt
 * and decrypt round trip with a wrong password in between, refusal of an oversized file, and the
 * prompts for a missing password or missing files.
 */
package fet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives the window that FET.main shows: its buttons, the file chooser and the message dialogs. */
public class FETTest {
    /**
     * Each test gets a new empty directory, which is why the last test can expect exactly one file
     * in it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private JFrame frame;

    @Before
    public void start() {
        // The scan below finds the frame only if it is already showing when main returns; if
        // several frames match, the last one is kept.
        FET.main(new String[0]);
        for (Frame f : Frame.getFrames()) {
            if (f.isShowing() && f.getTitle().startsWith("FET")) {
                frame = (JFrame) f;
            }
        }
    }

    @After
    public void close() {
        // Once disposed, the frame no longer shows, so the next test's scan finds only its own new
        // frame.
        frame.dispose();
    }

    @Test
    public void chooseAppendsPathsAndClearEmptiesTheList() throws Exception {
        File a = file("a.txt", "A".getBytes()), b = file("b.txt", "B".getBytes());
        choose(a, b);
        // Each chosen path is followed by a newline, in the order the files were selected.
        assertEquals(a.getAbsolutePath() + "\n" + b.getAbsolutePath() + "\n", list().getText());
        // invokeAndWait makes the click finish on the event thread before the text is read.
        SwingUtilities.invokeAndWait(button("清空")::doClick);
        assertEquals("", list().getText());
    }

    @Test
    public void encryptThenDecryptRestoresTheFiles() throws Exception {
        byte[] text = "第一个文件 first file".getBytes("UTF-8");
        // i * 7 wraps into a byte, e.g. i = 37 gives 259, stored as 3, so the content is not text.
        byte[] data = new byte[1000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        File a = file("a.txt", text), b = file("b.bin", data);
        File ea = new File(a + ".encrypted"), eb = new File(b + ".encrypted");
        choose(a, b);
        set("secret", "Encrypt");
        assertEquals("操作完毕", operate());
        assertFalse(a.exists() || b.exists());
        assertTrue(ea.exists() && eb.exists());

        SwingUtilities.invokeAndWait(button("清空")::doClick);
        choose(ea, eb);
        set("wrong", "Decrypt");
        // A wrong password yields an Exception as the message; the checks below show that no file
        // was removed or created.
        assertTrue(operate() instanceof Exception);
        assertFalse(a.exists() || b.exists());
        assertTrue(ea.exists() && eb.exists());

        set("secret", "Decrypt");
        assertEquals("操作完毕", operate());
        assertArrayEquals(text, Files.readAllBytes(a.toPath()));
        assertArrayEquals(data, Files.readAllBytes(b.toPath()));
        assertFalse(ea.exists() || eb.exists());

        File big = tmp.newFile("big.iso");
        try (RandomAccessFile r = new RandomAccessFile(big, "rw")) {
            // The length is 2^32 + 10 = 4294967306 bytes; encryption must fail and leave that
            // length unchanged.
            r.setLength((1L << 32) + 10);
        }
        SwingUtilities.invokeAndWait(button("清空")::doClick);
        choose(big);
        set("secret", "Encrypt");
        assertTrue(operate() instanceof Exception);
        assertEquals((1L << 32) + 10, big.length());
    }

    @Test
    public void operateAsksForPasswordAndFilesFirst() throws Exception {
        File a = file("a.txt", "A".getBytes());
        choose(a);
        set("", "Encrypt");
        // With a file chosen but an empty password, only the password prompt appears.
        assertEquals("请输入密码", operate());
        set("secret", "Encrypt");
        SwingUtilities.invokeAndWait(button("清空")::doClick);
        // With the list cleared, the file prompt appears, and the file and folder stay untouched.
        assertEquals("请选择文件", operate());
        assertArrayEquals("A".getBytes(), Files.readAllBytes(a.toPath()));
        assertEquals(1, tmp.getRoot().list().length);
    }

    private File file(String name, byte[] content) throws Exception {
        return Files.write(tmp.newFile(name).toPath(), content).toFile();
    }

    private void choose(File... files) throws Exception {
        // invokeLater is used because the click blocks on the modal chooser; invokeAndWait would
        // not return until the chooser closes.
        SwingUtilities.invokeLater(button("选择")::doClick);
        JFileChooser chooser = await(JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFiles(files);
            // Approving closes the chooser, so the blocked click goes on to append the paths.
            chooser.approveSelection();
        });
    }

    /** Presses 操作, then reads and closes the message it shows. */
    private Object operate() throws Exception {
        SwingUtilities.invokeLater(button("操作")::doClick);
        JOptionPane pane = await(JOptionPane.class);
        Object message = pane.getMessage();
        // Setting a value closes the message dialog and releases the pending click.
        SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
        return message;
    }

    private void set(String password, String mode) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // The first text field and the first combo box found under the frame are used.
            find(frame, JTextField.class, null).setText(password);
            find(frame, JComboBox.class, null).setSelectedItem(mode);
        });
    }

    private JTextArea list() throws Exception {
        // This empty task runs only after the earlier posted click has finished, so the area holds
        // its final text.
        SwingUtilities.invokeAndWait(() -> { });
        return find(frame, JTextArea.class, null);
    }

    private AbstractButton button(String text) {
        return find(frame, AbstractButton.class, text);
    }

    private <T extends Component> T await(Class<T> type) throws InterruptedException {
        // The search gives up after 200 rounds of 50 ms, about 10 seconds.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                // Only showing dialogs are searched, so the frame's own components are never
                // returned.
                T found = w instanceof JDialog && w.isShowing() ? find(w, type, null) : null;
                if (found != null) {
                    return found;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog shows a " + type.getSimpleName());
    }

    /**
     * Searches depth first and returns the first match, or null; a non-null text casts the match
     * to AbstractButton, so text is used only with button types.
     */
    private static <T extends Component> T find(Container root, Class<T> type, String text) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
                return type.cast(c);
            }
            T found = c instanceof Container ? find((Container) c, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
