/*
 * Stand-in for the native program that embeds the JVM and supplies its own pixels to
 * com.evnovex.barcode.BarImageableImpl. It is not part of the library: it loads a binary PGM
 * (P5, 8 bits) into its own buffer, starts a JVM on the given class path, registers the five
 * natives of BarImageableImpl over that buffer, reads the image with new BarReader(BarImageable)
 * and the ReadOptions boolean fields named on the command line, and prints each code's
 * symbology number and text.
 *
 *     host CLASSPATH IMAGE.pgm FIELD...
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static int width, height;
static unsigned char *pixels;

static jint JNICALL getWidth(JNIEnv *env, jobject self) { return width; }

static jint JNICALL getHeight(JNIEnv *env, jobject self) { return height; }

static jint JNICALL getIntensity(JNIEnv *env, jobject self, jint x, jint y)
{
    return pixels[y * width + x];
}

static void JNICALL getRowIntensities(JNIEnv *env, jobject self, jint y, jintArray dst)
{
    jint *row = (*env)->GetIntArrayElements(env, dst, NULL);
    for (int x = 0; x < width; x++)
        row[x] = pixels[y * width + x];
    (*env)->ReleaseIntArrayElements(env, dst, row, 0);
}

static void JNICALL getColumnIntensities(JNIEnv *env, jobject self, jint x, jintArray dst)
{
    jint *column = (*env)->GetIntArrayElements(env, dst, NULL);
    for (int y = 0; y < height; y++)
        column[y] = pixels[y * width + x];
    (*env)->ReleaseIntArrayElements(env, dst, column, 0);
}

static int loadPgm(const char *path)
{
    FILE *f = fopen(path, "rb");
    int maxval;
    if (f == NULL || fscanf(f, "P5 %d %d %d", &width, &height, &maxval) != 3 || maxval != 255)
        return 0;
    fgetc(f);
    pixels = malloc((size_t) width * height);
    size_t got = fread(pixels, 1, (size_t) width * height, f);
    fclose(f);
    return got == (size_t) width * height;
}

static int fail(JNIEnv *env, const char *what)
{
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionDescribe(env);
    fprintf(stderr, "host: %s\n", what);
    return 1;
}

int main(int argc, char **argv)
{
    if (argc < 4) {
        fprintf(stderr, "usage: host CLASSPATH IMAGE.pgm FIELD...\n");
        return 2;
    }
    if (!loadPgm(argv[2])) {
        fprintf(stderr, "host: cannot read %s as an 8-bit binary PGM\n", argv[2]);
        return 1;
    }

    char classPath[4096];
    snprintf(classPath, sizeof classPath, "-Djava.class.path=%s", argv[1]);
    JavaVMOption option = { classPath, NULL };
    JavaVMInitArgs vmArgs = { JNI_VERSION_1_8, 1, &option, JNI_FALSE };
    JavaVM *vm;
    JNIEnv *env;
    if (JNI_CreateJavaVM(&vm, (void **) &env, &vmArgs) != JNI_OK) {
        fprintf(stderr, "host: no JVM\n");
        return 1;
    }

    jclass impl = (*env)->FindClass(env, "com/evnovex/barcode/BarImageableImpl");
    if (impl == NULL)
        return fail(env, "no BarImageableImpl");
    JNINativeMethod natives[] = {
        { "getWidth", "()I", (void *) getWidth },
        { "getHeight", "()I", (void *) getHeight },
        { "getIntensity", "(II)I", (void *) getIntensity },
        { "getRowIntensities", "(I[I)V", (void *) getRowIntensities },
        { "getColumnIntensities", "(I[I)V", (void *) getColumnIntensities },
    };
    if ((*env)->RegisterNatives(env, impl, natives, 5) != 0)
        return fail(env, "cannot register the natives");
    jobject image = (*env)->NewObject(env, impl, (*env)->GetMethodID(env, impl, "<init>", "()V"));

    jclass readerClass = (*env)->FindClass(env, "lorvitra/bars/BarReader");
    jclass optionsClass = (*env)->FindClass(env, "lorvitra/bars/ReadOptions");
    if (readerClass == NULL || optionsClass == NULL)
        return fail(env, "no BarReader or ReadOptions");
    jobject reader = (*env)->NewObject(env, readerClass,
        (*env)->GetMethodID(env, readerClass, "<init>", "(Llorvitra/bars/BarImageable;)V"), image);
    jobject options = (*env)->NewObject(env, optionsClass, (*env)->GetMethodID(env, optionsClass, "<init>", "()V"));
    for (int i = 3; i < argc; i++) {
        jfieldID field = (*env)->GetFieldID(env, optionsClass, argv[i], "Z");
        if (field == NULL)
            return fail(env, argv[i]);
        (*env)->SetBooleanField(env, options, field, JNI_TRUE);
    }

    jobjectArray codes = (*env)->CallObjectMethod(env, reader,
        (*env)->GetMethodID(env, readerClass, "readBars", "(Llorvitra/bars/ReadOptions;)[Llorvitra/bars/BarCode;"), options);
    if (codes == NULL)
        return fail(env, "readBars failed");
    jclass codeClass = (*env)->FindClass(env, "lorvitra/bars/BarCode");
    jmethodID symbology = (*env)->GetMethodID(env, codeClass, "getSymbologyInt", "()I");
    jmethodID text = (*env)->GetMethodID(env, codeClass, "getString", "()Ljava/lang/String;");
    for (jsize i = 0; i < (*env)->GetArrayLength(env, codes); i++) {
        jobject code = (*env)->GetObjectArrayElement(env, codes, i);
        jstring string = (*env)->CallObjectMethod(env, code, text);
        const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
        printf("%d %s\n", (*env)->CallIntMethod(env, code, symbology), chars);
        (*env)->ReleaseStringUTFChars(env, string, chars);
    }
    (*vm)->DestroyJavaVM(vm);
    return 0;
}
