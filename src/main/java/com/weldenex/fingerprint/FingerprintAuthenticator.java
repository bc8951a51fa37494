/*
 * Wraps FingerprintManagerCompat so a caller sets a listener, checks isAvailable, then calls
 * authenticate and, if needed, cancel. authenticate asks FingerprintCrypto for a crypto object,
 * replaces the shared CancellationSignal if it was cancelled, and hands a new FingerprintCallback
 * to the system. That callback turns the success, error, help and failure events into onSuccess or
 * onError with a user-facing message. The listener is copied into the callback when authenticate
 * runs, so a later setListener affects only later authentications.
 */
package com.weldenex.fingerprint;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;

import com.weldenex.util.AppContextProvider;

public class FingerprintAuthenticator {
    /**
     * Resolved through AppContextProvider when the object is constructed, so that provider must
     * already hold a context by then.
     */
    private FingerprintManagerCompat fingerprintManager = FingerprintManagerCompat.from(AppContextProvider.getAppContext());
    /**
     * One CancellationSignal serves the authenticate calls until cancel(); the next authenticate
     * then takes a new one.
     */
    private CancellationSignal cancelSignal = new CancellationSignal();
    private FingerprintListener listener;

    public void setListener(FingerprintListener listener) {
        this.listener = listener;
    }

    public boolean isAvailable(){
        // True only when hardware is present, at least one fingerprint is enrolled and the
        // keyguard is secure; below Jelly Bean the keyguard check is skipped and the result is
        // false.
        if (fingerprintManager != null && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints()){
            KeyguardManager km = (KeyguardManager) AppContextProvider.getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
                return km.isKeyguardSecure();
            }
        }
        return false;
    }

    public void authenticate(){
        if (isAvailable()){
            // If building the crypto object throws, or FingerprintCrypto returns null below
            // Android M, authentication still runs with a null crypto object.
            FingerprintManagerCompat.CryptoObject cryptoObject = null;
            try {
                cryptoObject = new FingerprintCrypto().createCryptoObject();
            } catch (Exception ignore){

            }
            if (cancelSignal.isCanceled()) cancelSignal = new CancellationSignal();
            // The flags value 0 and the null handler take the compat library's defaults; each call
            // gets its own callback object.
            fingerprintManager.authenticate(cryptoObject,0,cancelSignal,new FingerprintCallback(listener),null);
        }
    }

    public void cancel(){
        cancelSignal.cancel();
    }

    private static class FingerprintCallback extends FingerprintManagerCompat.AuthenticationCallback {

        private FingerprintListener listener;

        public FingerprintCallback(FingerprintListener listener) {
            this.listener = listener;
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            // Lockout gets its own message, cancellation is silently ignored, and every other code
            // gets the generic message.
            if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT){
                notifyError("尝试次数过多，请稍后重试，或使用其他验证方式。");
            } else if (errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                notifyError("指纹验证不可用，请使用其他验证方式！");
            }
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            // Help events are reported with the same retry message as a failed match, and
            // helpString is not passed on.
            notifyError("指纹验证失败，请重试！");
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            notifySuccess();
        }

        @Override
        public void onAuthenticationFailed() {
            notifyError("指纹验证失败，请重试！");
        }

        public void notifySuccess(){
            if (null != listener){
                listener.onSuccess();
            }
        }

        /**
         * Both notify methods drop the event when no listener was set.
         */
        public void notifyError(String errorMsg){
            if (null != listener){
                listener.onError(errorMsg);
            }
        }
    }

    public interface FingerprintListener{
        void onSuccess();
        void onError(String errorMsg);
    }
}
