/*
 * asInterface returns null for a null binder, and the local CertificatesApi object when the binder
 * belongs to this process. In any other case it returns a CertificatesApiProxy that makes remote
 * calls over the binder.
 */
package signin.internal;

import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.internal.common.zzb;

public abstract class CertificatesApiStub extends zzb implements CertificatesApi {

  public static CertificatesApi asInterface(IBinder binder) {
    if (binder == null) {
      return null;
    } else {
      IInterface iInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.IGoogleCertificatesApi");
      return iInterface instanceof CertificatesApi ? (CertificatesApi)iInterface : new CertificatesApiProxy(binder);
    }
  }

  protected CertificatesApiStub() {
    super(null);
  }
}
