/*
 * Drives the uninstaller window end to end and checks its effects on files, on the registry kept
 * in a properties file, on the progress bar and on exit statuses. Each test opens a Frame1 through
 * its main method on the event thread, then clicks its buttons by dispatching mouse events and
 * finds the resulting option dialogs by polling the open windows. A security manager installed
 * once for the class records every System.exit status and throws instead of exiting, so the JVM
 * survives. setUp clears those statuses and gives each test a fresh install folder and registry
 * file.
 */
package belvadex;

import static org.junit.Assert.*;

import java.awt.*;
import java.awt.event.*;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.*;
import java.security.Permission;
import java.util.*;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

import InforTrend.InforTrend_2;

/** Runs under a display (xvfb-run); System.exit is caught, and "Uninstall successfully" is never dismissed. */
public class Frame1Test {
    /**
     * Gives each test its own folder, removed after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Written by checkExit on whatever thread calls System.exit while the test thread reads it,
     * hence a thread-safe list.
     */
    static final List<Integer> exits = new CopyOnWriteArrayList<>();
    static final String NO_DIR = "Uninstall Failed, because can't find installation directory";
    /**
     * dir is the install directory passed to the program; registry is the file InforTrend_2 reads
     * and writes.
     */
    File dir, registry;

    @BeforeClass public static void catchExit() throws Exception {
        // MouseEvent's class set up on a test thread, once windows are up, can deadlock with the toolkit's thread
        Class.forName("java.awt.event.MouseEvent");
        // The empty checkPermission allows every other action, including the reset to null in
        // releaseExit.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission p) {}
            // Recording before throwing lets a test see the status even when the SecurityException
            // is swallowed on another thread.
            public void checkExit(int status) { exits.add(status); throw new SecurityException("exit " + status); }
        });
    }
    /**
     * Lets later test classes exit normally.
     */
    @AfterClass public static void releaseExit() { System.setSecurityManager(null); }

    @Before public void setUp() throws Exception {
        // Leftover statuses from a previous test would otherwise break the exits assertions.
        exits.clear();
        dir = tmp.newFolder("inst");
        registry = tmp.newFile("registry.properties");
        // Points InforTrend_2 at this test's empty registry file.
        System.setProperty("registry.file", registry.getPath());
    }

    /**
     * Frames from earlier tests stay in Frame.getFrames(), so the snapshot taken first picks out
     * only the Frame1 that this main call made; invokeAndWait returns only after main has run.
     */
    static Frame1 open(String... args) throws Exception {
        List<Frame> before = Arrays.asList(Frame.getFrames());
        EventQueue.invokeAndWait(() -> Frame1.main(args));
        for (Frame f : Frame.getFrames()) if (f instanceof Frame1 && !before.contains(f)) return (Frame1) f;
        throw new AssertionError("no window");
    }
    /**
     * dispatchEvent delivers on the calling thread, so most tests queue click with invokeLater;
     * the Quit test calls it directly to catch the SecurityException.
     */
    static void click(Component c) {
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
    }
    static JOptionPane dialog(String message) throws Exception {
        // Polls up to 100 times, 100 ms apart (about 10 s), for a showing JDialog whose first
        // content component is an option pane with exactly this message.
        for (int i = 0; i < 100; i++, Thread.sleep(100))
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof JDialog) {
                    JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    if (message.equals(pane.getMessage())) return pane;
                }
        throw new AssertionError("no dialog: " + message);
    }
    static void dismissThenExit(JOptionPane pane) throws Exception {
        // Setting the value closes the dialog; then up to 5 s is allowed for exactly one exit with
        // status 0.
        EventQueue.invokeLater(() -> pane.setValue(JOptionPane.OK_OPTION));
        for (int i = 0; i < 50 && exits.isEmpty(); i++) Thread.sleep(100);
        assertEquals(Arrays.asList(0), exits);
        exits.clear();
    }
    File isu(String... lines) throws Exception {
        // Tests wait for this uninst.isu to disappear as the sign that the uninstall has finished.
        return Files.write(dir.toPath().resolve("uninst.isu"), Arrays.asList(lines)).toFile();
    }
    static void awaitGone(File f) throws Exception {
        // Allows up to 20 s.
        for (int i = 0; i < 200 && f.exists(); i++) Thread.sleep(100);
        assertFalse(f.exists());
    }

    @Test public void opensTheWindow() throws Exception {
        Frame1 frame = open(dir.getPath());
        assertEquals("Uninstall", frame.getTitle());
        assertEquals(new Dimension(500, 400), frame.getSize());
        assertEquals(491, frame.imagepanel2.icon.getIconWidth());
        assertTrue(frame.imagepanel2.isShowing() && frame.jProgressBar1.isShowing() && frame.Quit.isShowing());
        assertEquals("Click Uninstall button to remove all components from installation", frame.jTextPane1.getText());
        assertEquals("Uninstall", frame.Uninstall.getLabel());
        assertEquals("Quit", frame.Quit.getLabel());
    }

    @Test public void uninstallsEachKindOfEntry() throws Exception {
        Path file = dir.toPath().resolve("a.txt"), link = dir.toPath().resolve("link"), tree = dir.toPath().resolve("sub");
        Files.createDirectories(tree.resolve("deep"));
        Files.write(tree.resolve("deep/x"), new byte[1]);
        Files.write(file, new byte[1]);
        Files.createSymbolicLink(link, file);
        // Doubled backslashes in the file load as single ones, giving the keys SOFTWARE\Test\v and
        // SOFTWARE\Other\v.
        Files.write(registry.toPath(), Arrays.asList("SOFTWARE\\\\Test\\\\v=1", "SOFTWARE\\\\Other\\\\v=2"));
        // Letters used: F for a file, L for a link, D for a directory tree, R for a command to
        // run, K for a registry key.
        File isu = isu("F " + file, "L " + link, "D " + tree, "R touch " + dir + "/ran", "K SOFTWARE\\Test", "F" + file);
        Frame1 frame = open(dir.getPath());
        EventQueue.invokeLater(() -> click(frame.Uninstall));
        awaitGone(isu);
        // The success dialog is left open, and no exit is expected.
        dialog("Uninstall successfully ");
        assertFalse(Files.exists(file) || Files.exists(link, LinkOption.NOFOLLOW_LINKS) || Files.exists(tree));
        assertTrue(new File(dir, "ran").exists());
        assertNull(new InforTrend_2().GetValue("SOFTWARE\\Test", "v"));
        // The K entry removes only its own key, so the sibling value survives.
        assertEquals("2", new InforTrend_2().GetValue("SOFTWARE\\Other", "v"));
        assertEquals(100, frame.jProgressBar1.getValue());
        assertTrue(exits.isEmpty());
    }

    @Test public void failsWithoutUninstallFileOrInstallDirThenEnds() throws Exception {
        Frame1 frame = open(dir.getPath());
        EventQueue.invokeLater(() -> click(frame.Uninstall));
        dismissThenExit(dialog("Uninstall Failed, because can't find uninstallation file"));
        // With no argument there is no install directory, so the failure names the directory
        // instead.
        Frame1 noArgument = open();
        EventQueue.invokeLater(() -> click(noArgument.Uninstall));
        dismissThenExit(dialog(NO_DIR));
    }

    @Test public void quitAndClosingEndTheProgramUntilAnUninstallRuns() throws Exception {
        Frame1 frame = open(dir.getPath());
        assertThrows(SecurityException.class, () -> click(frame.Quit));
        assertThrows(SecurityException.class, () -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        assertEquals(Arrays.asList(0, 0), exits);
        exits.clear();
        // Sixty entries for a missing file keep the uninstall busy, so the queued close event
        // arrives while it runs.
        String[] lines = new String[60];
        Arrays.fill(lines, "F " + dir + "/none");
        isu(lines);
        EventQueue.invokeLater(() -> click(frame.Uninstall));
        // Queued after the click, so it is handled once the uninstall has started.
        EventQueue.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        JOptionPane warning = dialog("Uninstalling, you should not close program now");
        // invokeAndWait makes the following check see the state after the warning is gone.
        EventQueue.invokeAndWait(() -> warning.setValue(JOptionPane.OK_OPTION));
        assertTrue(frame.isShowing() && exits.isEmpty());
    }

    @Test public void customizeSetsChangeTitleAndPicture() throws Exception {
        // Read from the working directory, so it is deleted in finally to keep other tests on
        // default settings.
        File sets = new File("customize.sets");
        Files.write(sets.toPath(), Arrays.asList("Uninstall_Title=My#P#Own#BR#Title", "uninstall-pic=pic.png"));
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "pic.png"));
        try {
            Frame1 frame = open(dir.getPath());
            // #P# becomes two line breaks and #BR# one.
            assertEquals("My\n\nOwn\nTitle", frame.getTitle());
            // Width 20 shows the picture was taken from the install directory, not the default
            // image of width 491.
            assertEquals(20, frame.imagepanel2.icon.getIconWidth());
        } finally {
            sets.delete();
        }
    }

    @Test public void windowsStopsAndDeletesServicesAndReadsInstallPath() throws Exception {
        Files.write(registry.toPath(), Arrays.asList(
                "SYSTEM\\\\CurrentControlSet\\\\Services\\\\RAID-Agent\\\\ImagePath=raid.exe",
                "SYSTEM\\\\CurrentControlSet\\\\Services\\\\Root-Agent\\\\ImagePath=root.exe",
                "SOFTWARE\\\\Infortrend\\\\InstallPath=" + dir + "/"));
        File isu = isu("X y");
        new uninstallprocess(open(dir.getPath()), dir + "/", "WINDOWS 10");
        awaitGone(isu);
        // No "Services" text left means both service keys and any values under them were deleted.
        assertFalse(new String(Files.readAllBytes(registry.toPath())).contains("Services"));

        // os.name is set only while the windows are made: for a whole run it breaks AWT
        String os = System.getProperty("os.name");
        JOptionPane pane;
        try {
            System.setProperty("os.name", "Windows 10");
            // On Windows with no argument, the install directory comes from the InstallPath value.
            new Frame1(new String[0]);
            assertEquals(dir + "/", Frame1.installdir);
            new InforTrend_2().DeleteKey("SOFTWARE\\Infortrend");
            // invokeLater, since the modal dialog would block an invokeAndWait.
            EventQueue.invokeLater(() -> new Frame1(new String[0]));
            pane = dialog(NO_DIR);
        } finally {
            System.setProperty("os.name", os);
        }
        dismissThenExit(pane);
    }

    @Test public void aixDropsInittabEntriesAndKillsTheAgents() throws Exception {
        File sharedTab = new File("/tmp/.infortrenddevlink.tab");
        // Cleared first, so the absence check below concerns only this run.
        sharedTab.delete();
        Path inittab = tmp.newFile("inittab").toPath();
        Files.write(inittab, Arrays.asList("id:3:initdefault:", "ifpa:2345:once:/opt/primary", "si::sysinit:/etc/rc"));
        new uninstallprocess(null, dir + "/", "AIX").removeentry(inittab.toString(), "ifpa:2345:once:");
        // Only the line with the given prefix is dropped, and the other lines keep their order.
        assertEquals(Arrays.asList("id:3:initdefault:", "si::sysinit:/etc/rc"), Files.readAllLines(inittab));
        assertFalse(sharedTab.exists());

        // A copy of sleep named primary runs for 60 s; finishing within 10 s shows the AIX
        // uninstall killed it.
        Path agent = Files.copy(Paths.get("/bin/sleep"), dir.toPath().resolve("primary"));
        Process running = new ProcessBuilder(agent.toString(), "60").start();
        File isu = isu("X y");
        new uninstallprocess(open(dir.getPath()), dir + "/", "AIX");
        awaitGone(isu);
        assertTrue(running.waitFor(10, TimeUnit.SECONDS));
    }
}
