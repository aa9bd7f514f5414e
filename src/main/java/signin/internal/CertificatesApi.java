/*
 * Binder interface with three remote calls: a validity check, a certificate check for a calling
 * package, and a certificate-info lookup. Each may throw RemoteException if the cross-process call
 * fails.
 */
package signin.internal;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

public interface CertificatesApi extends IInterface {

  boolean isValid() throws RemoteException;

  boolean verifyCertificate(com.google.android.gms.common.zzs callingPackage, IObjectWrapper wrappedCertificate) throws RemoteException;

  com.google.android.gms.common.zzq fetchCertificateInfo(com.google.android.gms.common.zzn certificateDetails) throws RemoteException;
}
