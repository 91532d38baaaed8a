/*
 * libfileutil: the natives of com.rennovan.phonecleaner.nativefileutil.NativeFileUtil.
 * Counts regular files under a folder for the scans' progress; stopRunning() makes a count
 * running on another thread return early with what it has counted so far.
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <time.h>

static volatile int stop_flag = 0;

/* Counts regular files under path; exts NULL counts all, else '|'-separated suffixes, any case. */
static int count_dir(const char *path, const char *exts, time_t deadline) {
    DIR *dir = opendir(path);
    if (dir == NULL) {
        return 0;
    }
    int count = 0;
    struct dirent *entry;
    char child[4096];
    while (!stop_flag && (entry = readdir(dir)) != NULL) {
        if (strcmp(entry->d_name, ".") == 0 || strcmp(entry->d_name, "..") == 0) {
            continue;
        }
        if (deadline && time(NULL) >= deadline) {
            break;
        }
        snprintf(child, sizeof(child), "%s/%s", path, entry->d_name);
        struct stat st;
        if (lstat(child, &st) != 0) {
            continue;
        }
        if (S_ISDIR(st.st_mode)) {
            count += count_dir(child, exts, deadline);
        } else if (S_ISREG(st.st_mode)) {
            if (exts == NULL) {
                count++;
                continue;
            }
            size_t name_len = strlen(entry->d_name);
            const char *ext = exts;
            while (*ext) {
                const char *end = strchr(ext, '|');
                size_t ext_len = end ? (size_t) (end - ext) : strlen(ext);
                if (ext_len > 0 && ext_len <= name_len
                        && strncasecmp(entry->d_name + name_len - ext_len, ext, ext_len) == 0) {
                    count++;
                    break;
                }
                if (!end) {
                    break;
                }
                ext = end + 1;
            }
        }
    }
    closedir(dir);
    return count;
}

static int count_files(JNIEnv *env, jstring root, jstring exts, jint limit_seconds) {
    stop_flag = 0;
    const char *root_path = (*env)->GetStringUTFChars(env, root, NULL);
    const char *ext_list = exts ? (*env)->GetStringUTFChars(env, exts, NULL) : NULL;
    int count = count_dir(root_path, ext_list, limit_seconds > 0 ? time(NULL) + limit_seconds : 0);
    if (ext_list) {
        (*env)->ReleaseStringUTFChars(env, exts, ext_list);
    }
    (*env)->ReleaseStringUTFChars(env, root, root_path);
    return count;
}

JNIEXPORT void JNICALL Java_com_rennovan_phonecleaner_nativefileutil_NativeFileUtil_stopRunning(JNIEnv *env, jclass clazz) {
    stop_flag = 1;
}

JNIEXPORT jint JNICALL Java_com_rennovan_phonecleaner_nativefileutil_NativeFileUtil_countFiles(JNIEnv *env, jclass clazz, jstring root) {
    return count_files(env, root, NULL, 0);
}

JNIEXPORT jint JNICALL Java_com_rennovan_phonecleaner_nativefileutil_NativeFileUtil_countFilesExtLimit(JNIEnv *env, jclass clazz, jstring root, jstring exts, jint limit_seconds) {
    return count_files(env, root, exts, limit_seconds);
}
