/* The JNI entry points of MainActivity. The only state kept here is the log of the last move. */
#include <jni.h>
#include "durak.h"

static DkLog mainLog;

/* Copies the state array in; 0 when it is null or short. */
static int getState(JNIEnv *env, jintArray ar, int *S) {
    if(ar == 0 || (*env)->GetArrayLength(env, ar) < DK_STATE) return 0;
    (*env)->GetIntArrayRegion(env, ar, 0, DK_STATE, S);
    return 1;
}

static jintArray newArray(JNIEnv *env, const int *a, int n) {
    jintArray r = (*env)->NewIntArray(env, n);

    if(r != 0) (*env)->SetIntArrayRegion(env, r, 0, n, a);
    return r;
}

JNIEXPORT jint JNICALL Java_com_syteren_syteren_MainActivity_nat_1do_1move(JNIEnv *env, jobject thiz, jintArray ar, jint move) {
    int S[DK_STATE], r;

    if(!getState(env, ar, S)) return -1;
    r = dk_do_move(S, move, &mainLog);
    if(r != -1) (*env)->SetIntArrayRegion(env, ar, 0, DK_STATE, S);
    return r;
}

JNIEXPORT jintArray JNICALL Java_com_syteren_syteren_MainActivity_nat_1get_1bot_1hod(JNIEnv *env, jobject thiz,
        jintArray deck, jint tCard, jintArray bCard, jint duels, jbooleanArray round) {
    int S[DK_STATE], w[52], out[DK_MAXPLY + 2], n;
    unsigned char known[52];
    int hasW = bCard != 0 && (*env)->GetArrayLength(env, bCard) >= 52;
    int hasK = round != 0 && (*env)->GetArrayLength(env, round) >= 52;

    if(!getState(env, deck, S)) return 0;
    if(hasW) (*env)->GetIntArrayRegion(env, bCard, 0, 52, w);
    if(hasK) (*env)->GetBooleanArrayRegion(env, round, 0, 52, known);
    n = dk_bot(S, tCard, hasW ? w : 0, duels, hasK ? known : 0, out);
    return n == 0 ? 0 : newArray(env, out, n);
}

JNIEXPORT jintArray JNICALL Java_com_syteren_syteren_MainActivity_nat_1get_1main_1log(JNIEnv *env, jobject thiz) {
    int a[4 * 7], n = 0, i, j;

    if(mainLog.n == 0) return 0;
    for(i = 0; i < mainLog.n; i++) {
        a[n++] = mainLog.len[i];
        for(j = 0; j < mainLog.len[i]; j++) a[n++] = mainLog.r[i][j];
    }
    return newArray(env, a, n);
}

JNIEXPORT jintArray JNICALL Java_com_syteren_syteren_MainActivity_nat_1get_1mass_1hodov(JNIEnv *env, jobject thiz, jintArray fieldArray) {
    int S[DK_STATE], mv[DK_MAXMOVES], n;

    if(!getState(env, fieldArray, S)) return 0;
    n = dk_moves(S, mv);
    return n == 0 ? 0 : newArray(env, mv, n);
}

JNIEXPORT void JNICALL Java_com_syteren_syteren_MainActivity_nat_1reset_1main_1log(JNIEnv *env, jobject thiz) {
    mainLog.n = 0;
}

JNIEXPORT jstring JNICALL Java_com_syteren_syteren_MainActivity_native_1init(JNIEnv *env, jobject thiz) {
    mainLog.n = 0;
    return (*env)->NewStringUTF(env, "durak_nat 1");
}

JNIEXPORT void JNICALL Java_com_syteren_syteren_MainActivity_take_1cards(JNIEnv *env, jobject thiz, jintArray cards, jint count) {
    int S[DK_STATE];

    if(!getState(env, cards, S)) return;
    dk_take_cards(S, count, &mainLog);
    (*env)->SetIntArrayRegion(env, cards, 0, DK_STATE, S);
}
