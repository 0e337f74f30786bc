/*
 * Stand-in for the C++ game's JNI side (the game is not rebuilt): implements every native of
 * com.soldelin.androidpayment.ListenerTargetCPP by writing the callback and its arguments (product
 * ids, the payment's product id, the fail reason) as one line, which cppgame.PaymentGame prints
 * and keeps for the caller to read.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define LINE_SIZE 2048

static void append(char *line, const char *text) {
    strncat(line, text, LINE_SIZE - strlen(line) - 1);
}

static void appendString(JNIEnv *env, char *line, jstring text) {
    if (text == NULL) {
        append(line, "null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    append(line, chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
}

/* a product's or a payment's getProductId() */
static void appendProductId(JNIEnv *env, char *line, jobject item) {
    if (item == NULL) {
        append(line, "null");
        return;
    }
    jclass type = (*env)->GetObjectClass(env, item);
    jmethodID getProductId = (*env)->GetMethodID(env, type, "getProductId", "()Ljava/lang/String;");
    jstring id = getProductId == NULL ? NULL : (*env)->CallObjectMethod(env, item, getProductId);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        id = NULL;
    }
    appendString(env, line, id);
}

static void appendList(JNIEnv *env, char *line, jobject list) {
    if (list == NULL) {
        append(line, "null");
        return;
    }
    jclass type = (*env)->GetObjectClass(env, list);
    jmethodID size = (*env)->GetMethodID(env, type, "size", "()I");
    jmethodID get = (*env)->GetMethodID(env, type, "get", "(I)Ljava/lang/Object;");
    jint count = (*env)->CallIntMethod(env, list, size);
    append(line, "[");
    for (jint i = 0; i < count; i++) {
        if (i > 0)
            append(line, ", ");
        appendProductId(env, line, (*env)->CallObjectMethod(env, list, get, i));
    }
    append(line, "]");
}

/* hands the finished line to cppgame.PaymentGame.received, which prints and keeps it */
static void report(JNIEnv *env, const char *line) {
    jclass game = (*env)->FindClass(env, "cppgame/PaymentGame");
    if (game == NULL)
        return;
    jmethodID received = (*env)->GetStaticMethodID(env, game, "received", "(Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, game, received, (*env)->NewStringUTF(env, line));
}

#define NATIVE(name) JNIEXPORT void JNICALL Java_com_soldelin_androidpayment_ListenerTargetCPP_##name

NATIVE(onConnectedToService)(JNIEnv *env, jobject self) {
    report(env, "onConnectedToService()");
}

NATIVE(onFailedToConnectToService)(JNIEnv *env, jobject self, jstring failReason) {
    char line[LINE_SIZE] = "onFailedToConnectToService(";
    appendString(env, line, failReason);
    append(line, ")");
    report(env, line);
}

NATIVE(onUnkownEvent)(JNIEnv *env, jobject self) {
    report(env, "onUnkownEvent()");
}

static void reportList(JNIEnv *env, const char *callback, jobject products) {
    char line[LINE_SIZE] = "";
    append(line, callback);
    append(line, "(");
    appendList(env, line, products);
    append(line, ")");
    report(env, line);
}

NATIVE(onProductList)(JNIEnv *env, jobject self, jobject products) {
    reportList(env, "onProductList", products);
}

NATIVE(onPendingPurchasesUpdated)(JNIEnv *env, jobject self, jobject pendingPurchases, jobject purchases) {
    char line[LINE_SIZE] = "onPendingPurchasesUpdated(";
    appendList(env, line, pendingPurchases);
    append(line, ", ");
    appendList(env, line, purchases);
    append(line, ")");
    report(env, line);
}

NATIVE(onUnkownProductFound)(JNIEnv *env, jobject self, jobject products) {
    reportList(env, "onUnkownProductFound", products);
}

NATIVE(onProductListUnavailable)(JNIEnv *env, jobject self) {
    report(env, "onProductListUnavailable()");
}

NATIVE(onPaymentDidFail)(JNIEnv *env, jobject self, jobject payment, jstring failReason) {
    char line[LINE_SIZE] = "onPaymentDidFail(";
    appendProductId(env, line, payment);
    append(line, ", ");
    appendString(env, line, failReason);
    append(line, ")");
    report(env, line);
}

static void reportPayment(JNIEnv *env, const char *callback, jobject payment) {
    char line[LINE_SIZE] = "";
    append(line, callback);
    append(line, "(");
    appendProductId(env, line, payment);
    append(line, ")");
    report(env, line);
}

NATIVE(onDidCompleted)(JNIEnv *env, jobject self, jobject payment) {
    reportPayment(env, "onDidCompleted", payment);
}

NATIVE(onDidCancelled)(JNIEnv *env, jobject self) {
    report(env, "onDidCancelled()");
}

NATIVE(onDidPurchased)(JNIEnv *env, jobject self, jobject payment) {
    reportPayment(env, "onDidPurchased", payment);
}

NATIVE(onPaymentDidFinish)(JNIEnv *env, jobject self, jobject payment) {
    reportPayment(env, "onPaymentDidFinish", payment);
}

NATIVE(onDidFailedAsRestoreable)(JNIEnv *env, jobject self, jobject payment) {
    reportPayment(env, "onDidFailedAsRestoreable", payment);
}
