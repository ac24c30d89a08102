/*
 * Packs diagnostic files into per-file zip archives in the log directory and uploads those
 * archives from a background thread. uploadLogs sends only the archives already present.
 * uploadAllLogs first zips every .txt log and a generated support info file through
 * exportFile2Upload and zipFile. uploadPreparedLogs then posts the oldest archives through
 * httpPostData, which wraps HttpMultipartRequest, and deletes each archive the server accepts. The
 * shared IS_UPLOADING flag lets only one upload run at a time, and results come back through
 * UploadCallback on the worker thread.
 */
package cn.valririo.www.tvBrand.log;

import android.content.Context;
import android.os.Build;

import cn.valririo.www.debug.D;
import cn.valririo.www.showScreen.ValririoApp;
import cn.valririo.www.util.PasswordUtil;
import cn.valririo.www.util.SystemUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public class ManagerLog {
    private static final String uploadLogUrl = "https://storeapi.vendor.example/pos/v1/Log/SendFile";
    private static final int MAX_UPLOAD_COUNT = 50;
    /**
     * Set by startUpload through compareAndSet and cleared when the worker finishes, so
     * overlapping calls are turned away instead of uploading the same archives twice.
     */
    private static final AtomicBoolean IS_UPLOADING = new AtomicBoolean(false);

    /**
     * Returns true only when the HTTP status is 2xx and the JSON body has status equal to success.
     * A path without a slash, a non-JSON body or any exception gives false.
     */
    private static boolean httpPostData(Context context, String logFile) {
        try {
            D.out("FFFFF ManagerLog logFile = " + logFile);
            int index = logFile.lastIndexOf("/");
            if (index == -1) {
                return false;
            }

            Hashtable params = new Hashtable();
            params.put("versionNumber", SystemUtil.getVerCode());
            params.put("clientType", "android_tVBrand");
            params.put("fileType", "0");
            params.put("account", ValririoApp.getInstance().readSp("account"));

            // A null from PasswordUtil is sent as an empty string, because Hashtable rejects null
            // values.
            String password = PasswordUtil.getFromBase64(ValririoApp.getInstance().readSp("password"));
            params.put("password", password == null ? "" : password);

            String fileName = logFile.substring(index + 1);
            // replace swaps every .log occurrence in the name, not just the suffix.
            if (fileName.endsWith(".log")) {
                fileName = fileName.replace(".log", ".txt");
            }
            // The form field name is the file name with .txt removed, e.g.
            // a-123456-TV1-30-11-app.txt-log.zip is sent under the field
            // a-123456-TV1-30-11-app-log.zip; the part is typed as text.
            HttpMultipartRequest req = new HttpMultipartRequest(uploadLogUrl, params, fileName.replace(".txt", ""), fileName, "text", logFile);
            D.out("FFFFF ManagerLog req.send()");
            HttpMultipartRequest.Response response = req.send();
            String responseBody = new String(response.getBody(), StandardCharsets.UTF_8);
            if (response.getStatusCode() < 200 || response.getStatusCode() >= 300) {
                D.out("日志上传失败，HTTP 状态码：" + response.getStatusCode() + "，响应：" + responseBody);
                return false;
            }

            JSONObject jsonObject = new JSONObject(responseBody);
            String status = jsonObject.optString("status");
            if (status != null && status.equals("success")) {
                D.out("FFFFF ManagerLog ok");
                return true;
            }

            D.out("日志上传失败，响应：" + responseBody);
        } catch (IOException e) {
            D.out(e);
        } catch (Exception e) {
            D.out(e);
        }

        return false;
    }

    /**
     * 在后台线程上传已准备好的日志压缩包
     *
     * @param context 上下文对象
     */
    public static void uploadLogs(final Context context) {
        uploadLogs(context, null);
    }

    /**
     * Uploads only archives already in the log directory; nothing new is zipped.
     */
    public static void uploadLogs(final Context context, UploadCallback callback) {
        startUpload(callback, false);
    }

    /**
     * Zips all .txt logs and the support info first, then uploads, all on the worker thread.
     */
    public static void uploadAllLogs(final Context context, UploadCallback callback) {
        startUpload(callback, true);
    }

    private static void startUpload(final UploadCallback callback, final boolean prepareAll) {
        // A second caller during an active run gets an immediate result with alreadyUploading true
        // and all counts zero, delivered on the caller's own thread.
        if (!IS_UPLOADING.compareAndSet(false, true)) {
            if (callback != null) {
                callback.onCompleted(new UploadResult(0, 0, 0, true));
            }
            return;
        }

        new Thread(() -> {
            UploadResult result;
            try {
                if (prepareAll) {
                    exportLog2Upload();
                    exportSP2Upload();
                }
                result = uploadPreparedLogs();
            } catch (Exception e) {
                D.out(e);
                // An unexpected exception is reported as a single failure, whatever was uploaded
                // before it.
                result = new UploadResult(0, 1, 0, false);
            } finally {
                // The flag is cleared before the callback runs, so the callback itself can start a
                // new upload.
                IS_UPLOADING.set(false);
            }

            if (callback != null) {
                callback.onCompleted(result);
            }
        }, "log-uploader").start();
    }

    /**
     * Works only on .zip files in the log directory; a missing directory or no archives gives an
     * all-zero result.
     */
    private static UploadResult uploadPreparedLogs() {
        File logDir = new File(LogConfig.INSTANCE.getSaveFile(), LogConfig.INSTANCE.getLogDir());

        // 检查日志目录是否存在，如果不存在则直接返回空结果
        if (!logDir.exists() || !logDir.isDirectory()) {
            return new UploadResult(0, 0, 0, false);
        }

        // 获取目录下所有 .zip 压缩包文件
        File[] files = logDir.listFiles(f -> f.isFile() && f.getName().endsWith(".zip"));

        if (files == null || files.length == 0) {
            return new UploadResult(0, 0, 0, false);
        }

        // 按最后修改时间升序排序
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));

        // 本轮最多处理 50 个；超过部分继续停留在目录中
        int uploadCount = Math.min(files.length, MAX_UPLOAD_COUNT);
        int successCount = 0;
        int failedCount = 0;

        // Oldest archives come first after the sort; with 73 archives, 50 are tried now and
        // remainingCount is 23, left for the next run.
        for (int i = 0; i < uploadCount; i++) {
            File file = files[i];
            D.out("开始上传日志文件：" + file.getAbsolutePath());
            boolean uploadSuccess = false;

            // 最多尝试 3 次，每次失败后间隔 1 秒
            int maxRetries = 3;
            // Up to three attempts, with a one-second pause between attempts and none after the
            // last.
            for (int attempt = 0; attempt < maxRetries; attempt++) {
                uploadSuccess = httpPostData(ValririoApp.getInstance(), file.getAbsolutePath());
                if (uploadSuccess) break;

                if (attempt < maxRetries - 1) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and stops retrying this file; later files
                        // then get one attempt each, because the next sleep throws at once while
                        // the flag is set.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }

            if (uploadSuccess) {
                successCount++;
                // 上传成功后删除本地压缩包
                boolean deleteFile = file.delete();
                if (!deleteFile) {
                    D.out("日志已上传，但本地压缩包删除失败：" + file.getAbsolutePath());
                }
            } else {
                // A failed archive stays on disk and is retried by the next run.
                failedCount++;
                // 上传失败则保留文件
            }
        }

        // remainingCount counts only the archives beyond the cap, not the failed ones.
        return new UploadResult(successCount, failedCount, files.length - uploadCount, false);
    }

    /**
     * 提取核心配置信息到一个临时文件进行压缩脱敏上报
     */
    public static final void exportSP2Upload() {
        // Writes account, version, device id, model and Android version as key=value lines to
        // support_info.txt in the cache directory. It then zips that file into the log directory
        // and deletes the temporary text file whether or not zipping succeeded.
        File tempSupportFile = null;
        try {
            tempSupportFile = new File(ValririoApp.getInstance().getCacheDir(), "support_info.txt");

            // Each value goes through getSafeValue, so a null is written as an empty value and a
            // line break cannot start an extra key line.
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempSupportFile), StandardCharsets.UTF_8))) {
                writer.write("account=" + getSafeValue(ValririoApp.getInstance().readSp("account")));
                writer.newLine();
                writer.write("versionNumber=" + getSafeValue(SystemUtil.getVerCode()));
                writer.newLine();
                writer.write("deviceUid=" + getSafeValue(SystemUtil.getLocalDeviceUid()));
                writer.newLine();
                writer.write("model=" + getSafeValue(Build.MODEL));
                writer.newLine();
                writer.write("sdkInt=" + Build.VERSION.SDK_INT);
                writer.newLine();
                writer.write("androidVersion=" + getSafeValue(Build.VERSION.RELEASE));
            }

            // The archive name ends in -support_info.txt-log.zip, so each run overwrites the
            // previous support archive.
            exportFile2Upload(tempSupportFile.getAbsolutePath());
        } catch (IOException e) {
            D.out("生成脱敏诊断信息失败：" + e);
        } finally {
            if (tempSupportFile != null && tempSupportFile.exists()) {
                boolean deleteFile = tempSupportFile.delete();
                if (!deleteFile) {
                    D.out("删除临时诊断信息失败：" + tempSupportFile.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Zips each .txt file in the log directory into an archive beside it; the text files stay in
     * place, so later runs zip them again.
     */
    public static final void exportLog2Upload() {
        File logDir = new File(LogConfig.INSTANCE.getSaveFile(), LogConfig.INSTANCE.getLogDir());
        if (!(logDir.exists() && logDir.isDirectory())) {
            return;
        }
        File[] files = logDir.listFiles(f -> f.isFile() && f.getName().endsWith(".txt"));
        if (files == null) {
            return;
        }

        for (File file : files) {
            exportFile2Upload(file.getAbsolutePath());
        }
    }

    /**
     * Does nothing when the log directory is not writable or the source file is missing; all
     * exceptions are printed and swallowed.
     */
    public static void exportFile2Upload(String currentFilePath) {

        try {
            File sd = new File(LogConfig.INSTANCE.getSaveFile(), LogConfig.INSTANCE.getLogDir());
            if (sd.canWrite()) {
                StringBuilder zipFileNameBuilder = new StringBuilder(64);
                zipFileNameBuilder.append(getSafeFileNamePart(ValririoApp.getInstance().readSp("account")));

                String deviceUid = SystemUtil.getLocalDeviceUid();
                // Only the last six characters of the device id are used; a null or shorter id
                // becomes unknown.
                String deviceSuffix = deviceUid != null && deviceUid.length() >= 6
                        ? getSafeFileNamePart(deviceUid.substring(deviceUid.length() - 6))
                        : "unknown";
                zipFileNameBuilder.append("-")
                        .append(deviceSuffix)
                        .append("-")
                        .append(getSafeFileNamePart(Build.MODEL))
                        .append("-")
                        .append(Build.VERSION.SDK_INT)
                        .append("-")
                        .append(Build.VERSION.RELEASE);

                // Removes spaces and turns dots into dashes. Build.VERSION.RELEASE is not passed
                // through getSafeFileNamePart, so this is its only cleanup. Example: account a.b,
                // an id ending 123456, model TV 1, SDK 30 and release 11.0 give
                // a-b-123456-TV1-30-11-0.
                String zipFilename = zipFileNameBuilder.toString().replace(" ", "").replace(".", "-");

                D.out("sd = " + sd);
                D.out("currentFilePath = " + currentFilePath);
                File currentFile = new File(currentFilePath);
                // The type suffix is added after the dot replacement, so the source name keeps its
                // dots: app.txt gives -app.txt-log. Every .db or .xml file maps to the same -db or
                // -xml name and overwrites the previous archive.
                String typeDesc = "-";
                if (currentFilePath.endsWith(".db")) {
                    typeDesc += "db";
                } else if (currentFilePath.endsWith(".xml")) {
                    typeDesc += "xml";
                } else {
                    typeDesc += currentFile.getName() + "-log";
                }
                zipFilename += typeDesc;

                if (currentFile.exists()) {
                    D.out("currentFile.exists");
                    D.out("zipFilename == ", zipFilename + ".zip");
                    zipFile(currentFilePath, new File(sd, zipFilename + ".zip"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps null to an empty string, so callers can concatenate the result without checks.
     */
    private static String getSafeValue(String value) {
        if (value == null) {
            return "";
        }
        // 防止内容带有回车、换行符从而破坏日志结构
        return value.replace('\n', ' ').replace('\r', ' ');
    }

    /**
     * Also replaces each of the characters \ / : * ? " < > | with _, and returns unknown when the
     * result is empty, e.g. a/b becomes a_b.
     */
    private static String getSafeFileNamePart(String value) {
        String safeValue = getSafeValue(value).replaceAll("[\\\\/:*?\"<>|]", "_");
        return safeValue.length() == 0 ? "unknown" : safeValue;
    }

    public interface UploadCallback {
        void onCompleted(UploadResult result);
    }

    /**
     * Counts from one run; alreadyUploading true means the call was turned away and no work was
     * done.
     */
    public static class UploadResult {
        private final int successCount;
        private final int failedCount;
        private final int remainingCount;
        private final boolean alreadyUploading;

        UploadResult(int successCount, int failedCount, int remainingCount, boolean alreadyUploading) {
            this.successCount = successCount;
            this.failedCount = failedCount;
            this.remainingCount = remainingCount;
            this.alreadyUploading = alreadyUploading;
        }

        public int getSuccessCount() {
            return successCount;
        }

        public int getFailedCount() {
            return failedCount;
        }

        public int getRemainingCount() {
            return remainingCount;
        }

        public boolean isAlreadyUploading() {
            return alreadyUploading;
        }
    }

    /**
     * Writes a single deflated entry named after the source file. An existing target file is
     * overwritten. Errors are printed and not rethrown, so callers cannot tell whether an archive
     * was produced; an archive left incomplete by an error is deleted, so it is never uploaded.
     */
    public static void zipFile(String resFileName, File zipFileNameFile) {
        FileInputStream ins = null;
        ZipOutputStream zipout = null;
        // Set only after finish succeeds; the finally block uses it to remove a partial archive.
        boolean complete = false;
        try {
            zipout = new ZipOutputStream(new FileOutputStream(zipFileNameFile));
            File srcFile = new File(resFileName);
            ins = new FileInputStream(srcFile);
            ZipEntry entry = new ZipEntry(srcFile.getName());
            zipout.putNextEntry(entry);
            zipout.setMethod(ZipOutputStream.DEFLATED);
            zipout.setLevel(Deflater.BEST_COMPRESSION);
            byte[] buf1 = new byte[4096];
            int len;
            while ((len = ins.read(buf1)) != -1) {
                zipout.write(buf1, 0, len);
            }
            zipout.closeEntry();
            zipout.finish();
            complete = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The zip stream is closed before the delete below, so the archive file is no longer
            // held open when it is removed.
            if (zipout != null) {
                try {
                    zipout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (!complete) {
                zipFileNameFile.delete();
            }
        }
    }
}
