/*
 * Gathers License4J hardware IDs, de-duplicated MAC addresses and a few system facts into one text
 * block. With --console the text is printed to stdout; otherwise a Swing window shows it and lets
 * the user copy or save it. collect() is the single builder: it calls appendHardwareId once per ID
 * source, physicalNics or allNics for the MAC section, and computerName, osName and virtualMachine
 * for the trailer. In the window, collect runs on a SwingWorker thread, and the copy and save
 * buttons stay disabled until it succeeds, so they never act on the placeholder text.
 */
package com.bravotec.idcollector;

import com.license4j.HardwareID;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

/**
 * PCのハードウェアIDとMACアドレスを取得し、ライセンス申請フォームへ
 * 貼り付けやすい形式で表示・コピー・保存するアプリケーション。
 *
 * <p>ハードウェアIDはLicense4Jのクラスで取得する（HostName / EthernetAddress /
 * VolumeSerialNumber / HDDSerial）。</p>
 */
public final class IdCollector {

    /** ツールのバージョン。 */
    static final String VERSION = "1.0.0";

    /**
     * Pixel sizes for which loadIcons looks up an icon-<size>.png resource beside this class; a
     * missing size is simply skipped.
     */
    private static final int[] ICON_SIZES = {16, 24, 32, 48, 64, 256};

    /** `reg query` 出力の `名前 型 値` 行から名前と値を抜き出す。 */
    private static final Pattern REG_VALUE = Pattern.compile("^\\s+(\\S+)\\s+REG_\\w+\\s+(.*)$");

    /** アダプター表示名に付くフィルター名・スケジューラ名の接尾辞。 */
    private static final Pattern FILTER_SUFFIX = Pattern.compile("-[^-]*(Filter|Scheduler)[^-]*-\\d{4}$");

    /** 物理NICではないアダプター名に含まれる語句（小文字・部分一致で判定）。 */
    private static final String[] EXCLUDED_WORDS = {
        "virtual", "bluetooth", "loopback", "pseudo", "teredo", "isatap", "6to4", "tunnel",
        "wan miniport", "vpn", "tap-", "tap adapter",
        "wireguard", "tailscale", "zerotier", "docker", "wsl", "npcap",
        "anyconnect", "globalprotect", "pangp", "fortinet", "juniper"
    };

    private IdCollector() {}

    public static void main(String[] args) {
        // Only an exact first argument "--console" selects text mode; any other arguments are
        // ignored and the window opens.
        if (args.length > 0 && args[0].equals("--console")) {
            System.out.print(collect());
            return;
        }
        // The window is built on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(IdCollector::showWindow);
    }

    /** ID・MACアドレス等を収集して表示用テキストを組み立てる（読み取りのみ）。 */
    static String collect() {
        StringBuilder sb = new StringBuilder();
        sb.append("License4J Hardware ID\n");
        // Each getter is passed as a Callable so that a failure in one source becomes its own
        // "could not be obtained" line and the remaining sources are still tried.
        appendHardwareId(sb, HardwareID::getHardwareIDFromHostName, "ホスト名");
        appendHardwareId(sb, HardwareID::getHardwareIDFromEthernetAddress, "Ethernet アドレス");
        appendHardwareId(sb, HardwareID::getHardwareIDFromVolumeSerialNumber, "ボリュームシリアル番号");
        appendHardwareId(sb, HardwareID::getHardwareIDFromHDDSerial, "HDD シリアル番号");

        sb.append("\nMAC アドレス\n");
        try {
            List<Nic> nics = physicalNics();
            // 物理NICが見つからない環境では、すべてのNICを（注記付きで）表示する。
            boolean physicalOnly = !nics.isEmpty();
            if (!physicalOnly) {
                nics = allNics();
            }
            if (nics.isEmpty()) {
                sb.append("  (取得できませんでした)\n");
            }
            for (Nic n : nics) {
                sb.append("  ").append(n.mac).append("  ").append(n.name)
                    .append(n.up ? "  [接続中]" : "  [未接続]").append('\n');
            }
            // The fallback note is added only when the fallback list has entries; an empty list
            // has already produced the "could not be obtained" line.
            if (!physicalOnly && !nics.isEmpty()) {
                sb.append("  (物理 NIC を判別できなかったため、すべての NIC を表示しています)\n");
            }
        } catch (SocketException e) {
            // A SocketException from enumerating interfaces replaces the whole MAC list, but the
            // sections after it are still written.
            sb.append("  (取得できませんでした: ").append(e.getMessage()).append(")\n");
        }

        sb.append('\n');
        sb.append("デバイス名: ").append(computerName()).append('\n');
        sb.append("OS: ").append(osName()).append('\n');
        sb.append("仮想マシン: ").append(virtualMachine()).append('\n');
        sb.append("取得日時: ")
            .append(ZonedDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss XXX")))
            .append('\n');
        sb.append("ツール: ID Collector ").append(VERSION).append('\n');
        return sb.toString();
    }

    /**
     * 指定したID取得手段の結果を1行（成功時）／取得不能メッセージ（失敗時）として追記する。
     */
    private static void appendHardwareId(StringBuilder sb, Callable<String> getter, String sourceLabel) {
        String id;
        try {
            // Any exception, a null result and a blank result are all treated alike as "not
            // obtained"; a usable ID is trimmed before it is written.
            id = getter.call();
        } catch (Exception e) {
            id = null;
        }
        if (id == null || id.isBlank()) {
            sb.append("  (").append(sourceLabel).append("から取得できませんでした)\n");
        } else {
            sb.append("  ").append(id.trim()).append('\n');
        }
    }

    /** 仮想マシン上で動作しているかどうかと、判明していればそのソフトウェア名を返す。 */
    private static String virtualMachine() {
        try {
            // There are three outcomes: "いいえ", "はい" with the software name when one is reported,
            // or "不明" if either call throws.
            if (!HardwareID.isVirtual()) return "いいえ";
            String software = HardwareID.getVirtualizationSoftwareName();
            return (software == null || software.isBlank()) ? "はい" : "はい (" + software + ")";
        } catch (Exception e) {
            return "不明";
        }
    }

    /** コンピューター名（`COMPUTERNAME`、無ければホスト名）。 */
    private static String computerName() {
        // The COMPUTERNAME environment variable wins. If it is unset or blank, the local host name
        // is used, and "不明" is returned if that lookup fails. The save dialog also uses this value
        // for its default file name.
        String name = System.getenv("COMPUTERNAME");
        if (name != null && !name.isBlank()) {
            return name;
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "不明";
        }
    }

    /**
     * OS名を「Windows 11 23H2」のような形でレジストリ値から組み立てる。
     * `reg.exe` で値を読み、取得できなければ `os.name` を返す。
     * ビルド番号が22000以上なら製品名の「Windows 10」を「Windows 11」に直し、
     * DisplayVersion（無ければ ReleaseId）があれば末尾に付ける。
     */
    private static String osName() {
        Map<String, String> values = new LinkedHashMap<>();
        try {
            // Where reg cannot be started, start() throws IOException and the method falls back to
            // the os.name property.
            Process p = new ProcessBuilder(
                "reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion")
                .redirectErrorStream(true)
                .start();
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), StandardCharsets.US_ASCII))) {
                String line;
                while ((line = r.readLine()) != null) {
                    Matcher m = REG_VALUE.matcher(line);
                    if (m.matches()) {
                        values.put(m.group(1), m.group(2).trim());
                    }
                }
            }
            // The output is read to the end before waiting, so the child cannot block on a full
            // pipe while this thread waits for it to exit.
            p.waitFor();
        } catch (IOException e) {
            return System.getProperty("os.name");
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that callers can still see the interruption.
            Thread.currentThread().interrupt();
            return System.getProperty("os.name");
        }

        String product = values.get("ProductName");
        if (product == null || product.isBlank()) {
            return System.getProperty("os.name");
        }
        try {
            // For example, CurrentBuild "22631" with ProductName "Windows 10 Pro" and
            // DisplayVersion "23H2" gives "Windows 11 Pro 23H2". A missing CurrentBuild counts as
            // 0 and leaves the name unchanged.
            int build = Integer.parseInt(values.getOrDefault("CurrentBuild", "0"));
            if (build >= 22000) {
                product = product.replace("Windows 10", "Windows 11");
            }
        } catch (NumberFormatException e) {
            // ビルド番号が読めなければ製品名の補正はしない
        }
        // If DisplayVersion is present but blank, ReleaseId is not consulted and the product name
        // is returned alone.
        String version = values.getOrDefault("DisplayVersion", values.get("ReleaseId"));
        return (version != null && !version.isBlank()) ? product + " " + version : product;
    }

    /**
     * mac holds twelve lowercase hex digits without separators, name is the display name with its
     * filter suffix removed, and up reports whether any interface with that MAC was up.
     */
    private record Nic(String mac, String name, boolean up) {}

    /** 物理NICだけを返す（該当なければ空）。 */
    static List<Nic> physicalNics() throws SocketException {
        return nics(true);
    }

    /** すべてのNICを返す（物理NICが無い環境でのフォールバック用。loopbackとMAC無しは除く）。 */
    static List<Nic> allNics() throws SocketException {
        return nics(false);
    }

    /**
     * 6バイトのMACを持つ非loopbackのNICを列挙する。物理NICだけの条件は、MAC先頭バイトの
     * マルチキャスト／ローカル管理ビットとアダプター名による除外を組み合わせる。
     */
    private static List<Nic> nics(boolean physicalOnly) throws SocketException {
        // Keyed by hex MAC so that duplicates merge; insertion order keeps the enumeration order
        // for output.
        Map<String, Nic> byMac = new LinkedHashMap<>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] mac = ni.getHardwareAddress();
            if (mac == null || mac.length != 6 || ni.isLoopback()) continue;
            // フィルター／スケジューラの接尾辞を外した名称で判定・表示する。
            String name = FILTER_SUFFIX.matcher(ni.getDisplayName()).replaceFirst("");
            // Bit 0 of the first byte marks multicast and bit 1 marks a locally administered
            // address. A first byte of 0x02 gives 0x02 and is skipped, while 0x00 passes.
            if (physicalOnly && ((mac[0] & 0x03) != 0 || isExcluded(name))) continue;
            String hex = hex(mac);
            // 同一MACの重複は1行にまとめ、名称は短い方（同じ長さなら先に見つかった方）を採用する。
            Nic existing = byMac.get(hex);
            // Up-ness is ORed across duplicates, so one connected interface marks the merged entry
            // as connected.
            boolean up = ni.isUp() || (existing != null && existing.up);
            // For example, "Ethernet" found first and "Ethernet Adapter" found later keep
            // "Ethernet"; a later, shorter name replaces an earlier, longer one.
            String displayName = (existing != null && name.length() >= existing.name.length())
                ? existing.name : name;
            byMac.put(hex, new Nic(hex, displayName, up));
        }
        return new ArrayList<>(byMac.values());
    }

    private static boolean isExcluded(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        for (String w : EXCLUDED_WORDS) {
            if (n.contains(w)) return true;
        }
        return false;
    }

    private static String hex(byte[] mac) {
        StringBuilder sb = new StringBuilder(mac.length * 2);
        // For a byte argument, %02x prints the unsigned value, so -1 becomes "ff" and 0x0A becomes
        // "0a", always two digits.
        for (byte b : mac) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static void showWindow() {
        try {
            // The look and feel is set before any component is created so that every component
            // uses it.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {
            // 設定できなければ既定のLAFのまま続ける。
        }

        JFrame frame = new JFrame("ライセンス申請用 ID 取得ツール");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setIconImages(loadIcons());

        JLabel hint = new JLabel("下の内容をすべてコピーして、Web 申請フォームに貼り付けてください。");
        hint.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));

        JTextArea area = new JTextArea("取得しています...", 16, 72);
        area.setEditable(false);
        area.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));

        JButton copy = new JButton("クリップボードにコピー");
        JButton save = new JButton("テキストで保存");
        JButton close = new JButton("閉じる");
        JLabel status = new JLabel(" ");
        // Copy and save stay disabled until the background collection succeeds; if it fails they
        // remain disabled.
        copy.setEnabled(false);
        save.setEnabled(false);
        copy.addActionListener(e -> {
            Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new StringSelection(area.getText()), null);
            status.setText("クリップボードにコピーしました。");
        });
        save.addActionListener(e -> saveToFile(frame, area.getText(), status));
        close.addActionListener(e -> frame.dispose());

        JPanel buttons = new JPanel();
        buttons.add(copy);
        buttons.add(save);
        buttons.add(close);

        // ステータス行とボタン行を1段に並べる（ボタンは右側）。
        JPanel footer = new JPanel(new BorderLayout());
        footer.add(status, BorderLayout.WEST);
        footer.add(buttons, BorderLayout.EAST);

        JPanel content = new JPanel(new BorderLayout());
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 8, 12));
        content.add(hint, BorderLayout.NORTH);
        content.add(new JScrollPane(area), BorderLayout.CENTER);
        content.add(footer, BorderLayout.SOUTH);
        frame.setContentPane(content);
        frame.pack();
        // Centering runs after pack() so that it uses the window's final size.
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);

        // 収集は背景スレッドで行い、完了後に画面へ反映してボタンを有効にする。
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() {
                return collect();
            }

            @Override
            protected void done() {
                // done() runs on the event dispatch thread, and get() rethrows any failure from
                // collect so that it is shown in the text area.
                try {
                    area.setText(get());
                    copy.setEnabled(true);
                    save.setEnabled(true);
                } catch (Exception e) {
                    area.setText("ID を取得できませんでした。\n" + e);
                }
                // Moving the caret to 0 scrolls the area back to the first line after the text is
                // replaced.
                area.setCaretPosition(0);
            }
        }.execute();
    }

    private static List<Image> loadIcons() {
        List<Image> images = new ArrayList<>();
        for (int size : ICON_SIZES) {
            URL url = IdCollector.class.getResource("icon-" + size + ".png");
            if (url != null) {
                try {
                    images.add(ImageIO.read(url));
                } catch (IOException ignored) {
                    // 読み込めないサイズは飛ばす。
                }
            }
        }
        return images;
    }

    /** デスクトップを初期フォルダにしたJFileChooserで、IDテキストをファイル保存する。 */
    private static void saveToFile(JFrame frame, String text, JLabel status) {
        File desktop = new File(System.getProperty("user.home"), "Desktop");
        // The Desktop folder is used when it exists; otherwise null leaves the chooser at its
        // default directory.
        JFileChooser chooser = new JFileChooser(desktop.isDirectory() ? desktop : null) {
            @Override
            public void approveSelection() {
                File f = getSelectedFile();
                if (f.exists()) {
                    int ans = JOptionPane.showConfirmDialog(this,
                        f.getName() + " はすでに存在します。\n上書きしますか？",
                        "上書きの確認", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                    // Answering anything other than Yes returns without approving, so the dialog
                    // stays open for another name.
                    if (ans != JOptionPane.YES_OPTION) return;
                }
                super.approveSelection();
            }
        };
        // The default name is built inside whatever directory the chooser actually opened in.
        chooser.setSelectedFile(new File(chooser.getCurrentDirectory(),
            "license-id-" + computerName() + ".txt"));
        if (chooser.showSaveDialog(frame) != JFileChooser.APPROVE_OPTION) return;
        File f = chooser.getSelectedFile();
        try {
            // CRLFの行末で保存する。
            Files.writeString(f.toPath(), text.replace("\n", "\r\n"), StandardCharsets.UTF_8);
            status.setText("保存しました: " + f.getName());
        } catch (IOException e) {
            JOptionPane.showMessageDialog(frame, "保存できませんでした。\n" + e.getMessage(),
                "保存エラー", JOptionPane.ERROR_MESSAGE);
        }
    }
}
