/*
 * Stand-in for the host's hidden install observer, which SDK 35 no longer ships. It carries only
 * what LegacyPackageInstaller and the service's InstallObserver use: the callback and a Binder
 * stub.
 */
package android.content.pm;

import android.os.Binder;
import android.os.IInterface;

public interface IPackageInstallObserver extends IInterface {

  void packageInstalled(String packageName, int returnCode);

  abstract class Stub extends Binder implements IPackageInstallObserver {
    @Override
    public android.os.IBinder asBinder() {
      return this;
    }
  }
}
