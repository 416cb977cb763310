/*
 * Implements the application's MIDlet, which holds the user-interface text tables and starts,
 * pauses, resumes and ends the application. The text tables are public static arrays of Indonesian
 * strings, read by position. On each platform start, startApp creates the static HandlerUI once,
 * passing this MIDlet, and on later starts calls its resume instead. startPoint does the one-time
 * setup: it gets the Display, builds the Board session, runs the AppBootstrap steps, then builds
 * and shows the BrowserScreen and starts the session. After pauseApp has set the paused flag,
 * startPoint instead chooses which screen to show again, and destroyApp shuts the session down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The static instance, mainSession and handlerUI fields, together with the firstStart and paused
 * flags, carry state between the lifecycle callbacks and startPoint.
 */
public class WebClient extends MIDlet implements HandlerUIIFace {
    /**
     * Stays null until the first startPoint call sets it, so the resume branches rely on the
     * first-start branch having run at least once.
     */
    public Display display = null;
    /**
     * Set only by pauseApp and cleared only in startPoint's resume branch, so it marks exactly one
     * pending resume.
     */
    private boolean paused = false;
    /**
     * Cleared at the very start of first-time setup, before anything can throw, so a failed setup
     * is never retried by later startPoint calls.
     */
    private boolean firstStart = true;
    /**
     * Read only when resuming from a pause: if true, the screen shown is chosen from the
     * BrowserScreen state and the current displayable, and if false, mainScreen is shown whenever
     * it exists.
     */
    public boolean returnToPage = false;
    /**
     * Copied from the setting read during setup, and the same value also goes to mainScreen and to
     * the session.
     */
    public boolean keepAliveEnabled = false;
    /**
     * Static, so it stays reachable from anywhere through the class; it is also the displayable
     * shown when setup fails and in the resume fallbacks.
     */
    public static Board mainSession = null;
    public BrowserScreen mainScreen = null;
    /**
     * Assigned in the constructor, which the platform runs before any lifecycle callback, so it is
     * non-null by the time startApp runs.
     */
    public static WebClient instance = null;
    /**
     * Menu texts looked up by index, so for example index 0 is "Buka"; empty strings still take a
     * slot, and removing one would shift every later index.
     */
    public static final String[] browserMenuLabels =
            {
                    "Buka", "Navigasi", "Alat",
                    "Ponsel", "Pengaturan", "Keluar",
                    "Ke halaman", "Isikan URL", "Cari cepat", "Penanda", "Cari", "Site", "Petunjuk", "Muat ulang", "",
                    "Maju", "Simpan sebagai", "Pengaturan umum", "Pengaturan Tampilan", "Pengaturan jaringan",
                                    "Pengaturan Browser", "Maju", "Mundur",  "Tab", "Tombol kanan", "Tombol kiri", "Tab baru",
                                    "Tutup Tab", "Buka di belakang", "", "", "Tambah Penanda", "Muat ulang", "Kirim SMS", "Pengaturan Pribadi",
                                    "Salin", "Teks Terpilih", "Link pilihan", "Layar saat ini",
                                    "File Manajer", "File", "Download Manajer", "Simpan sebagai",
                    "Jalan pintas", "Kembali ke standar", "Bersihkan Riwayat","Cara di Halaman",
                                    "Zoom Gambar", "Isi Halaman", "Simpan ke UCDisk", "Telepon",
                                    "Thema", "", "Putar layar", "Periksa jaringan",
                                    "Minimalkan", "Tutup Lainnya", "Simpan Gambar", "Tutup Tab",
                                    "Riwayat", "Menu cepat", "Ukuran Teks", "Besar",
                                    "Sedang", "Kecil", "Tentang", "Auto Refres",
                                    "Berbagi",  "Mode operasi", "Mobile Mode",
                            "Jenis Mouse", "UC Basis",
                                    "Berbagi ke Kommuniti", "Bagikan via SMS"
            };

    /**
     * Soft-key captions, also looked up by position, with the same text allowed at more than one
     * index, as "Mundur" at 4 and 7.
     */
    public static final String[] softKeyLabels =
            {"Menu", "Batal", "Simpan", "Maju",
                    "Mundur", "OK", "", "Mundur", "Tombol", "Pilih", "Cari", "Jauh", "Photo", "Remake"};

    public static final String[] editMenuLabels =
            {"OK", "Batal", "Bersihkan", "Paste", "Riwayat URL"};

    /**
     * Loading-state texts; only indices 0 to 4 and 14 are non-empty, and the empty entries between
     * them keep index 14 in place.
     */
    public static final String[] loadingMessages =
            {"Memuat", "Nerima data", "Men-Download Gambar", "Buka Halaman",
                    "Tunggu Auto Refresh", "", "",
                    "", "", "", "", "", "", "", "Membuka..."};

    /**
     * Error-page texts, where some entries end in ": " or start with " *", so they read as
     * fragments joined to other text.
     */
    public static final String[] errorMessages =
            {"Gagal memuat Halaman", "Kode Error: ", "Respon Kode: ",
                    " *Please check the network configuration is corrected",
                    " *This site may not be available or too busy", "Cobalah langkah berikut ini: ", "Mundur",
                    "Mencoba kembali", "Periksa jaringan", "Cobalah Pencarian"};

    /**
     * Settings-screen captions read by position; repeated words such as "Jinakkan" sit at separate
     * indices and are separate entries.
     */
    public static final String[] settingsLabels =
            {"Ukuran Teks", "Kecil", "Sedang", "Besar",
                    "Kwalitas Gambar", "Tanpa gambar", "Jauh", "Rendah", "Normal", "Tinggi",
                    "Type Jaringan", "Monternet", "Direct Internet",
                    "Cache", "Ukuran halaman",
                    "Download Block Size",
        
                    "Gunakan telepon Browser",
                    "HTTP", "Pre-read Type", "Tidak", "Ya", "",
                    "Smooth Scrolling", "Lihat layar Penuh",
                    "Pengaturan umum",
                    "Berhasil menyimpan", "Koneksi Sekunder", "Simpan log rekor", "Auto Login",
                    "Browser Type", "Browser identifikasi (UA)", "WAP Kompressi","Browser","Halaman Optimasi",

                    "Content Folding", "Jinakkan","Disable",
                    "Jenis UA","Shadow Koneksi (disarankan untuk seri layar sentuh SE non untuk menggunakan ini)."
                    ,"Pengaturan Backlight", "Pengaturan putar layar", "Putar ke kiri",
                    "Putar kekanan", "Pengaturan Skrol bar", "Jinakkan", "Pengaturan Proxy Server", "Agen standar",
                    "Pop-up Info","Tolak", "Terima", "Isi Otomatis Advanced Input URL", "Zoom Mode", "Suara Alert", "" };

    /**
     * The largest text table, holding dialog, prompt and info strings by position; duplicates such
     * as "Traffic Log" and "PERHATIAN:" occur at several indices and are looked up by index, not
     * by text.
     */
    public static final String[] dialogMessages =
            {"Submit", "Reset", "www.community.example", "Cari",
                    "Zoom Rasio", "Harap Pilih", "Jaringan Normal", "Jaringan koneksi error, hubungi penyedia layanan Anda untuk memeriksa pengaturan jaringan.",
                    "Fitur untuk berhenti UC dan re-inisialisasi,", "Penanda", "Riwayat", "Lanjut", "Space Key",
                    "Tips: ruang penyimpanan kurang, silakan membersihkan data disk!", "", "", "", "",
                    "\"OK\" akan menggunakan telepon browser untuk men-download; perhatian handset Nokia S40v3 perlu keluar UCWEB ketika mengklik link download.", "Untitle",
                    "Masukkan kata", "Traffic Log", "",
                    "Nomor Tujuan",
                    "Isi pesan", "Kirim",
                    "Beri tahu teman", "",
                    "Kirim SMS", "PERHATIAN:", "Yakin keluar UC 7.2 Browser wa? Penerjemah: Example Community", " Piksel",
                    "PERHATIAN:", "Gagal menyalin", "Klipboard kosong!", "Klipboard", "OK", "Modif", "Hapus", "Hapus semua", "Mundur","Masuk Log", "Halaman Detail", "Halaman URL", "Link URL", "Gambar URL", "Free Memory",
                    "Total Memory", "Operasi berhasil!","Tentu untuk melakukan hal ini?","Gagal operasi","Browse...",
                    "Tidak ada catatan input!","Halaman URL:","Fokus Gambar URL:",
                    "Fokus Link URL:","Judul Halaman:","Total Gambar:",
                    "Total Objek:","Total Memory:","Free Memory:","Upload","Download","Cache", "Riwayat URL",
                    "Riwayat Browsing","Traffic Log","Cookies","Berhasil di bersihkan", "Edit","Error","Mesin pencari","Tab batas adalah ",
                    "\"OK\" akan menggunakan telepon browser untuk men-download dan instalasi cepat, tekan OK untuk melanjutkan, beberapa ponsel nokia S40 perlu keluar UCWEB saat men-download. \"Batal\" akan menggunakan HTTP untuk men-download, tetapi tidak dapat langsung menginstal.",
                    "Hai, aku menggunakan UCWEB 7.2 Beta 1 Indonesia yang diterjemahkan anak-anak Example Community, untuk membaca berita, novel di internet, mengunduh video, musik, cepat dan irit data trafik, anda direkomendasikan anda untuk menggunakannya.!\nUnduh di http://community.example",
                    "Gambar Asli","Adapt to Screen", "Nama file",
                    "Installation", "Buka", "Simpan", "Batal", ": Use own browser to download and install",
                    ": Use own browser to download and open the file", ": UC will download the file and save it to your phone",
                    "Tips", "", "", "Gambar: Anda dapat langsung melihat isi file", ": Not recommended options, for advanced users only",
                    "(Recommended)", "(Not recommended)", "Masukkan waktu Refresh (S)", "Refresh Sisa Antara 30-999 detik.",
                    "UC Kembalikan ke pengaturan standar dan menghapus semua data pengguna?",
                    "\"1\" tombol standar untuk melihat gambar besar", "Berhasil menyalin", "Salin gagal, konten juga lebih!",
                    "Tempel gagal, untuk konten banyak!", "Beralih ke ", "Pattern","Isikan teks","Playback tidak didukung","Fitur ini menggunakan cara yang umum untuk mengirimkan pesan teks tidak akan menghasilkan biaya tambahan.",
                    "Upload Gambar", "Menginisialisasi kamera...", "Ukuran gambar:", "Meng-Upload Gambar", "Inisialisasi gagal!", "Menangkap Foto...","Gagal untuk memulai mengambil gambar, kami menyarankan Anda restart browser dan coba lagi",
                    " [Sebutkan Hangat] ", "1. Sony Ericsson mobile phone for the first time using the camera function will need to restart your browser", "2. System calls asking whether to allow the camera, please choose","bagi via kommunity","Situs Sedang Dibuat","Scan failed","Hapus semua Produk Klipboard?",""
            };
    /**
     * Bookmark screen texts, where "Penanda baru", "Folder", "Naikkan" and "Turunkan" each appear
     * twice at different indices.
     */
    public static final String[] bookmarkLabels =
            {"Penanda", "Menu", "Mundur", "Buka", "Baru", "Penanda baru", "Folder baru", "Manaje", "Edit", "Naikkan","Turunkan","Pindah ke Folder", "Sync. Manajer", "Hapus",
                    "Hapus semua",
                    "Ekspor",
                    "Impor",
                    "Penanda baru",
                    "Folder",
                    "Judul", "Alamat",
                    "Simpan",
                    "Edit Penanda",
                    "Edit Folder",
                    "OK",
                    "Pastikan untuk menghapus penanda?",
                    "Folder",
                    "/",
                    "Yakin ingin menghapus semua penanda?",
                    "Dimasukkan konten tidak selesai, silakan mengisi keluar penuh dan terus!", "Sinkron penanda", "Buka di belakang", "Penanda dengan nama yang sama sudah ada", "Naikkan", "Turunkan", "Bagi penanda"};

    public static final String[] shortcutMessages =
            {"Kembali ke standar", "Space Key", "Pintas tidak dapat diubah!", "Berhasil Menyimpan"};
    public static final String[] updateLabels =
            {"Periksa Update", "Lihat Rincian", "Server sibuk, harap menunggu untuk update!",
                    "Download paket upgrade (dengan browser sendiri, download langsung):", "",
                    "Download Installation Package Address", "Klient Upgrade"};

    public static final String[] omaDownloadLabels =
            {"OMA Download", "Download file dengan perjanjian OMA?", "Jenis", "Nama", "Ukuran",
                    "Vendor", "ObjectURI", "InstallNotifyURI", "NextURI", "InstallParam", "OMA Error Message, OjbectURI not found"};
    public static final String[] fileLabels =
            {"File System", "Mundur", "Menu", "Buka", "Hapus", "Salin", "Paste", "Ganti Nama", "Operasi",
                    "Properti", "Lokasi", "Ukuran", "Berbarui Waktu", "Dibaca", "Ditulis",
                    "Kulit", "Nama", "Berhasil menyalin, pilih folder untuk paste", "Silahkan salin file!",
                    "Pilih Folder", "Keluar", "Pilih File", "File operasi gagal!",
                    "Download", "Nama file", "Masukkan nama file", "Simpan Path",
                    "Pilih Folder", "Simpan", "*Please check, the file name are too long",
                    "*Please check, the file name contains special characters",
                    "Nama file ini sudah ada, ganti nama file dan simpan.", "Gagal membuat file:",
                    "Usulan untuk mengubah hak pengelolaan file.", "Silakan coba folder lain",
                    "Sebab dengan pembatasan telepon, UC akan mengubah nama file untuk men-download; ",
                    "Data yang disimpan ke kartu memori atau di file folder download \"_\" diubah namanya ke \".\" Dapat diinstal dengan benar.",
                    "Tugas Download Ditambahkan Berhasil", "Download  Selesai", "File tidak mendukung untuk HTTP, berhenti akan kembali men-download itu, terus?", "Men-download File, Tentu Anda Ingin Keluar?", "Gambar", "Musik", "Nada dering",  "Gambar", "Video",
                    "Batalkan pilihan" , "Simpan Halaman", "Halaman Tersimpan"};

    /**
     * Download manager captions read by index, as with the other tables.
     */
    public static final String[] downloadLabels = 
            {"Tombol Tab", "Keluar", "Download Manajer",
                    "Hentikan Download", "Lanjutkan Download", "Re-Download", "Hapus Tugas",
                    "Menunggu", "Berhenti", "Selesai", "Error", "Hapus file sumber",
                    "Tugas download selesai",
                    "Men-Download Taks", "", "Info detail", "Simpan Path", "Ukuran file",
                    "Download selesai", "Kecepatan","File Manajer", "Support HTTP",
                    "Hapus semua", "Gagal untuk membuat file", "Upload", "ruang disk penuh","Maju", "Download sekarang", "Men-Download", "Download", "Mulai semua", "Berhenti semua", "UC Browser 7.2", "Gunakan telepon Browser"};

    public static final String[] themeNames =
            {"Thema", "Hitam", "Merah jambu", "Biru", "Gelap", "Kuning jeruk"};

    /**
     * Startup progress texts, many with a leading space.
     */
    public static final String[] initMessages =
            {"Inisialisasi:", " UC Browser 7.2", " Configurating Data", " Dynamic Data", " Check for Update",
                    " Updating data", " Enter UC 7.2", " Operation Cancelled...", " Testing Network", " Welcome to UC 7.2", " Starting",
                    " Network Test Completed", "Mendeteksi font perangkat, harap tunggu...", "for ", " Waktu", "",
                    "Jaringan error!", "Fitur untuk menghubungi operator lokal Anda untuk memulai layanan data paket",
                    "Mobile Card: ", "Unicom Card: ", "Telecom Card: ", "tel:10086", "tel:10010", "tel:10000",
                    "Klik untuk panggil", "Klik disini untuk ke Halaman Awal"};

    public static final String[] inputMenuLabels =
            {"OK", "Buka ke Tab baru", 
                    "Sisipkan simbol", "Bersihkan", "Mundur", "Hapus"};

    /**
     * Key hints, each pairing a quoted keypad key with its action.
     */
    public static final String[] keyHintLabels =
            {"'0' Ke halaman awal", "'9' - Maju", "'7' - Mundur", "'*' Muat ulang",
                    "'1' - Tab baru", "'3' - Tombol Tab", "'#+2' Penanda",
                    "'1' - Tab baru", "'1' - Tambah penanda"};

    /**
     * Captions for the actions that can be bound to keys, listed in a fixed order read by index.
     */
    public static final String[] keyMappingLabels = 
            {"Kembali ke Halaman", "Menu cepat", "Naikkan", "Tombol Tab", "Halaman naik/Pindah kekiri", "Konfirmasi",
                    "Turun halaman/Pindah Kekanan", "Mundur", "Turunkan", "Maju",
                    "Muat ulang", "Isi alamat", "Buka dalam Backgrnd", "Penanda",
                    "Tab sebelumnya", "Tambah Penanda", "Cari cepat", "Tutup Tab",
                    "File Manajer", "Salin", "Halaman Atas/Bawah", "Tanpa gambar/normal",
                    "Switch Fullscreen", "Pengaturan umum", "Pop-up Menu", "Halaman Detail",
                    "Bersihkan Riwayat", "Download Manajer", "Pilih tema",
                    "Putar layar", "Simpan Gambar", "Buka baca link"};

   

    /**
     * Static, so it survives across startApp calls and is null only before the first one.
     */
    public static HandlerUI handlerUI;

    // First call builds the UI; later calls restore the right screen after a pause.
    public void startPoint() {
        // Taken only on the very first call, because firstStart is cleared right away.
        if (firstStart) {
            firstStart = false;
            try {
                this.display = Display.getDisplay(this);
                mainSession = new Board(this);
                AppBootstrap.init();
                AppBootstrap.prepare();
                AppBootstrap.setActive(false);
                // Settings are loaded through the new Board and applied before BrowserScreen is
                // built, so the screen is created with the settings already in place.
                AppBootstrap.applySettings(AppBootstrap.loadSettings(mainSession));
                mainScreen = new BrowserScreen(this);
                // This local shadows the field of the same name; the single value read from
                // Board.startupSetting is copied to the screen, to this object and, further down,
                // to the session.
                boolean keepAliveEnabled = AppBootstrap.isEnabled(Board.startupSetting);
                mainScreen.keepAliveEnabled = keepAliveEnabled;
                this.keepAliveEnabled = keepAliveEnabled;
                // The screen is shown first, and only then is its mode set and the session
                // started.
                this.display.setCurrent(mainScreen);
                mainScreen.setMode(1);
                mainSession.start();
                mainSession.setKeepAlive(keepAliveEnabled);
            } catch (Throwable ex) {
                // If any setup step throws, the Board session is shown in place of the browser
                // screen; firstStart stays false, so setup does not run again.
                this.display.setCurrent(mainSession);
            } finally {
                // Runs on both success and failure, but only if the Board was created, since a
                // throw from its constructor leaves mainSession unset.
                if (mainSession != null) {
                    mainSession.finishStartup();
                }
            }
        }
        else if (this.paused) {
            // Resuming after a pause: the screen to show depends on returnToPage.
            if (this.returnToPage) {
                // The browser screen is shown again only if it exists and its state equals 1;
                // otherwise the next branch is tried.
                if (this.mainScreen != null && this.mainScreen.state == 1) {
                    this.display.setCurrent(this.mainScreen);
                } else if (this.display.getCurrent() != null &&
                        !(this.display.getCurrent() instanceof BrowserScreen)) {
                    // A current displayable that is not a BrowserScreen is set as current again,
                    // so a dialog or other screen open at pause time comes back.
                    this.display.setCurrent(this.display.getCurrent());
                } else {
                    // Fallback when there is no current displayable, or when the current one is a
                    // BrowserScreen whose state is not 1.
                    this.display.setCurrent(mainSession);
                }
            } else if (this.mainScreen != null) {
                // When returnToPage is false, the browser screen comes back whatever its state; if
                // mainScreen is null, nothing is set here.
                this.display.setCurrent(this.mainScreen);
            }
            // Cleared only here, so a later call with no pause in between falls through to showing
            // mainSession.
            this.paused = false;
        } else {
            // Reached when setup has already run and no pause is pending.
            this.display.setCurrent(mainSession);
        }
    }

    public WebClient() {
        instance = this;
    }

    public void pauseApp() {
        // Records the pause only; the screen to show again is decided later by startPoint.
        this.paused = true;
    }

    public void destroyApp(boolean unconditional) {
        // Stops the session whatever the unconditional flag says.
        mainSession.shutdown();
    }

    @Override
    public void startApp() {
        // The first start creates the handler with this MIDlet; after a pause the platform calls
        // startApp again, and then the existing handler is resumed instead of replaced.
        if (handlerUI == null) {
            handlerUI = new HandlerUI(this);
        } else {
            handlerUI.resume();
        }
    }

    static {
        String[] storageMessages = {"", "", "", "", "", "RMS space is full"};
    }
}
