// The start (Bluetooth part): the game's scripts driving the Bluetooth LE kit through UnityBridge,
// with a toy advertising nearby. Run with: mvn -q -B -Pstart test
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import com.unity3d.player.UnityPlayerActivity;
import com.zalmefen.mattel.blekit.peripheral.MpidConfig;
import com.zalmefen.mattel.blekit.unity.ReadData;
import com.zalmefen.mattel.blekit.unity.UnityBridge;
import com.zalmefen.mattel.blekit.unity.UnityBridgeCallback;
import com.zalmefen.mattel.utils.ParserUtils;
import java.lang.reflect.Proxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.ToyDevice;

@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void bluetooth() throws Exception {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ToyDevice toy = new ToyDevice(MpidConfig.GetNRFConfig(), "00:11:22:33:44:55", "Toy");

        // The game's UnityBridgeCallback: print each callback.
        UnityBridgeCallback callback = (UnityBridgeCallback) Proxy.newProxyInstance(Example.class.getClassLoader(),
                new Class<?>[] {UnityBridgeCallback.class}, (proxy, method, args) -> {
                    StringBuilder line = new StringBuilder("game <- " + method.getName());
                    for (Object arg : args == null ? new Object[0] : args) {
                        line.append(' ').append(arg instanceof ReadData ? ParserUtils.parse(((ReadData) arg).getData()) : arg);
                    }
                    System.out.println(line);
                    return null;
                });
        UnityBridge bridge = new UnityBridge(activity, callback, activity.getPackageName());
        bridge.SetDeviceType(0);
        bridge.SetManufacturingPublicKey(toy.kid, toy.manufacturingPublicKey);
        bridge.Scan(new String[] {"Toy"}, null, 10000);
        toy.advertise(new byte[] {0x4d, 0x00, 0x01, 0x02});
        bridge.ConnectTo(toy.device.getAddress());
        ToyDevice.idle();
        bridge.SendData("Hello, toy! Shall we play a game?".getBytes(), null);
        ToyDevice.idle();
        System.out.println("toy received: \"" + new String(toy.received()) + "\" in " + toy.writes.size() + " writes:");
        for (ToyDevice.Write write : toy.writes) {
            System.out.println("  " + write.uuid + " " + ParserUtils.parse(write.value));
        }
        toy.send("Hello, game!".getBytes());
        bridge.Disconnect();
        ToyDevice.idle();
        bridge.Dispose();
    }
}
