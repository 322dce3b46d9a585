/*
 * Runs each job through IdCollector.main as a user starts it: the console report, and the window's
 * copy, save and close buttons under a real display (Xvfb in CI).
 */
package com.bravotec.idcollector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests reach IdCollector only through main and then locate its windows and components by title,
 * button text or type, so any visible Japanese title or label checked here must match the
 * application's strings exactly.
 */
class IdCollectorTest {

    /**
     * The exact frame title that openWindow uses to pick the main window from all open windows.
     */
    private static final String TITLE = "ライセンス申請用 ID 取得ツール";

    @Test
    void consolePrintsReportWithDistinctMacLines() {
        // The real stdout is kept so the finally block can restore it even if main throws;
        // otherwise later output would go into the buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush and UTF-8 make everything main prints reach the buffer, and decoding with the
        // same charset keeps the Japanese text intact.
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            IdCollector.main(new String[] {"--console"});
        } finally {
            System.setOut(out);
        }
        // The report is expected as three blank-line-separated blocks: the ID lines, the MAC list
        // and the device footer; any extra blank line changes the count and fails.
        String[] parts = buf.toString(StandardCharsets.UTF_8).split("\n\n");
        assertEquals(3, parts.length);
        // One line per ID source: host name, Ethernet address, volume serial, HDD serial.
        assertEquals(5, parts[0].split("\n").length);
        assertTrue(parts[0].startsWith("License4J Hardware ID\n"));

        // Every NIC line holds twelve lowercase hex digits, and no MAC is listed twice.
        Set<String> macs = new HashSet<>();
        for (String line : parts[1].split("\n")) {
            // The heading and any line indented with a parenthesis are skipped, so only adapter
            // lines meet the pattern.
            if (line.equals("MAC アドレス") || line.startsWith("  (")) continue;
            // For example "  001a2b3c4d5e  eth0  [接続中]" passes, while uppercase hex or a missing
            // state tag fails, with the line itself as the failure message.
            assertTrue(line.matches("  [0-9a-f]{12}  .+  \\[(接続中|未接続)\\]"), line);
            // Characters 2 to 13 are the twelve hex digits after the two-space indent; Set.add
            // returns false on a repeat, which fails the assertion.
            assertTrue(macs.add(line.substring(2, 14)), line);
        }
        // Requires at least one adapter line, since an empty list would pass the loop without
        // checking anything.
        assertFalse(macs.isEmpty());

        // With (?s) each .+ may span lines, but the four labels must still appear in this order
        // and the block must end with the tool line and a newline.
        assertTrue(parts[2].matches("(?s)デバイス名: .+\nOS: .+\n仮想マシン: .+\n取得日時: .+\n"
            + "ツール: ID Collector " + IdCollector.VERSION + "\n"), parts[2]);
    }

    /** The window jobs, each on a window of its own that main() opens. */
    @Nested
    class WindowJobs {

        /**
         * JUnit gives each test its own empty temporary directory, so every save starts in a fresh
         * home.
         */
        @TempDir
        Path home;

        /**
         * Set by openWindow before each test and shared by the tests below.
         */
        private JFrame frame;
        private JTextArea area;
        private JLabel status;

        @BeforeEach
        void openWindow() throws Exception {
            // A Desktop folder under the temporary home is where the save dialog opens.
            Files.createDirectory(home.resolve("Desktop"));
            // user.home is set before main runs; the save test checks that the chooser then starts
            // in this home's Desktop folder.
            System.setProperty("user.home", home.toString());
            // With no arguments main opens the window instead of printing, and the frame is polled
            // for rather than assumed to exist when main returns.
            IdCollector.main(new String[0]);
            frame = (JFrame) await(() -> find(w -> w instanceof JFrame f && f.isShowing()
                && TITLE.equals(f.getTitle())));
            area = (JTextArea) find(frame, c -> c instanceof JTextArea);
            // The status label is recognised by its initial single-space text, which later tests
            // compare against to show that no message was set.
            status = (JLabel) find(frame, c -> c instanceof JLabel l && " ".equals(l.getText()));
            // Copy and save turn on once the collected text has replaced the placeholder.
            await(() -> button(frame, "テキストで保存").isEnabled() ? true : null);
            assertTrue(button(frame, "クリップボードにコピー").isEnabled());
            assertTrue(area.getText().startsWith("License4J Hardware ID\n"));
            // Checks that the frame has at least one icon image.
            assertFalse(frame.getIconImages().isEmpty());
        }

        @AfterEach
        void closeWindows() throws Exception {
            // Disposing every window, including dialogs a failed test left open, keeps the next
            // test's searches from matching windows of this one.
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) w.dispose();
            });
        }

        @Test
        void copyPutsTextOnClipboard() throws Exception {
            // invokeAndWait returns only after the click's listeners have run on the event thread,
            // so clipboard and status can be read at once.
            SwingUtilities.invokeAndWait(button(frame, "クリップボードにコピー")::doClick);
            assertEquals(area.getText(),
                Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
            assertEquals("クリップボードにコピーしました。", status.getText());
        }

        @Test
        void saveWritesCrlfFileOnDesktop() throws Exception {
            // The chooser is still open here, and its preset selection is read before anything is
            // approved.
            JFileChooser chooser = openChooser(frame);
            File file = chooser.getSelectedFile();
            assertEquals(home.resolve("Desktop").toFile(), file.getParentFile());
            assertTrue(file.getName().matches("license-id-.+\\.txt"), file.getName());
            // Approval is queued rather than awaited because it may open another modal dialog,
            // which would keep invokeAndWait from returning.
            SwingUtilities.invokeLater(chooser::approveSelection);
            await(() -> status.getText().startsWith("保存しました") ? true : null);
            assertEquals("保存しました: " + file.getName(), status.getText());
            // The file must hold the window text with each LF turned into CRLF; Files.readString
            // decodes it as UTF-8.
            assertEquals(area.getText().replace("\n", "\r\n"), Files.readString(file.toPath()));
        }

        @Test
        void overwriteAnsweredNoKeepsFileAndChooserOpen() throws Exception {
            JFileChooser chooser = openChooser(frame);
            Path file = chooser.getSelectedFile().toPath();
            // Creating the selected file beforehand makes approval meet the overwrite question.
            Files.writeString(file, "old");
            SwingUtilities.invokeLater(chooser::approveSelection);
            JOptionPane question = (JOptionPane) await(() -> dialogWith(c -> c instanceof JOptionPane));
            // Setting the pane's value answers the question without clicking a button.
            SwingUtilities.invokeAndWait(() -> question.setValue(JOptionPane.NO_OPTION));
            // The question closes and the chooser stays open without writing.
            await(() -> question.isShowing() ? null : true);
            assertTrue(chooser.isShowing());
            assertEquals("old", Files.readString(file));
            // Cancelling ends the modal chooser so the click started in openChooser can finish.
            SwingUtilities.invokeAndWait(chooser::cancelSelection);
        }

        @Test
        void writeErrorShowsErrorDialog() throws Exception {
            JFileChooser chooser = openChooser(frame);
            // The folder "none" does not exist under the temporary home, so writing there fails.
            SwingUtilities.invokeAndWait(() -> chooser.setSelectedFile(new File(home.toFile(), "none/x.txt")));
            SwingUtilities.invokeLater(chooser::approveSelection);
            JDialog error = (JDialog) await(() -> find(w -> w instanceof JDialog d && d.isShowing()
                && "保存エラー".equals(d.getTitle())));
            // The status keeps its initial space, showing that the failed write set no message.
            assertEquals(" ", status.getText());
            SwingUtilities.invokeAndWait(error::dispose);
        }

        @Test
        void closeDisposesWindow() throws Exception {
            SwingUtilities.invokeAndWait(button(frame, "閉じる")::doClick);
            // Not displayable means the frame was disposed, not merely hidden.
            assertFalse(frame.isDisplayable());
        }
    }

    /** Clicks save and waits for the modal file chooser. */
    private static JFileChooser openChooser(JFrame frame) throws Exception {
        // invokeLater is needed because the click blocks inside the modal chooser; invokeAndWait
        // would not return until it closed.
        SwingUtilities.invokeLater(button(frame, "テキストで保存")::doClick);
        return (JFileChooser) await(() -> dialogWith(c -> c instanceof JFileChooser));
    }

    /**
     * Searches only showing dialogs and returns the first matching component, or null so await
     * keeps polling.
     */
    private static Component dialogWith(Predicate<Component> test) {
        for (Window w : Window.getWindows()) {
            Component found = w instanceof JDialog d && d.isShowing() ? find(d, test) : null;
            if (found != null) return found;
        }
        return null;
    }

    private static AbstractButton button(Container root, String text) {
        return (AbstractButton) find(root, c -> c instanceof AbstractButton b && text.equals(b.getText()));
    }

    /**
     * Returns the first window accepted by the test, or null when none is.
     */
    private static Window find(Predicate<Window> test) {
        for (Window w : Window.getWindows()) {
            if (test.test(w)) return w;
        }
        return null;
    }

    /**
     * Depth-first search in component order: each component is tested before its children, and the
     * first match wins.
     */
    private static Component find(Container root, Predicate<Component> test) {
        for (Component c : root.getComponents()) {
            if (test.test(c)) return c;
            Component found = c instanceof Container k ? find(k, test) : null;
            if (found != null) return found;
        }
        return null;
    }

    /** Polls on the event dispatch thread until the result is non-null, for at most 30 seconds. */
    private static Object await(Callable<Object> probe) throws Exception {
        // The probe runs on the event thread so Swing state is read where it changes, and the
        // result comes back through the atomic reference.
        AtomicReference<Object> result = new AtomicReference<>();
        // 300 tries with 100 ms pauses give the 30-second limit, plus the time the probes
        // themselves take.
        for (int i = 0; i < 300 && result.get() == null; i++) {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.set(probe.call());
                } catch (Exception e) {
                    // Wrapping lets checked exceptions leave the Runnable; invokeAndWait then
                    // throws InvocationTargetException, ending the wait with an error.
                    throw new IllegalStateException(e);
                }
            });
            if (result.get() == null) Thread.sleep(100);
        }
        // A result still null after all tries fails the test with "timed out".
        assertTrue(result.get() != null, "timed out");
        return result.get();
    }
}
