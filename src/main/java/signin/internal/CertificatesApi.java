package signin.internal;

import android.os.IInterface;
import android.os.RemoteException;

public interface CertificatesApi extends IInterface {

  boolean isValid() throws RemoteException;

  boolean verifyCertificate(com.google.android.gms.common.q_2 callingPackage, r3.a_2 wrappedCertificate) throws RemoteException;

  com.google.android.gms.common.o_2 fetchCertificateInfo(com.google.android.gms.common.l_2 certificateDetails) throws RemoteException;
}
