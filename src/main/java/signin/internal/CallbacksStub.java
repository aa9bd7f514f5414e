package signin.internal;

import android.os.Bundle;
import android.os.Parcel;

public abstract class CallbacksStub extends v3.b_2 implements ConnectionCallbacks {

  public CallbacksStub() {
    super("com.google.android.gms.common.internal.IGmsCallbacks");
  }

  @Override
  protected final boolean f0(int code, Parcel data, Parcel reply, int flags) {
    switch (code) {
      case 1:
        onInitComplete(data.readInt(), data.readStrongBinder(), v3.c_2.c(data, Bundle.CREATOR));
        break;
      case 2:
        onResultReceived(data.readInt(), v3.c_2.c(data, Bundle.CREATOR));
        break;
      case 3:
        onInitCompleteWithInfo(data.readInt(), data.readStrongBinder(),
            v3.c_2.c(data, com.google.android.gms.common.internal.x_2.CREATOR));
        break;
      default:
        return false;
    }

    reply.writeNoException();
    return true;
  }
}
