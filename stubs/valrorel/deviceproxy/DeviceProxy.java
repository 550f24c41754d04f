package valrorel.deviceproxy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import valrorel.eft.interfaces.DelegatedDisplay;
import valrorel.eft.interfaces.DelegatedDisplayCallback;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.opi.messages.OPISession;

/**
 * STAND-IN for the device proxy, a separate device program that is not part of this project: the
 * default DelegatedDisplayHandler. It shows the cashier display on the console (standard output)
 * and takes the cashier's input as a line from standard input; with no input left it fails.
 */
public class DeviceProxy implements DelegatedDisplay {

    private final BufferedReader console = new BufferedReader(new InputStreamReader(System.in));

    public void startSession(final DelegatedDisplayCallback delegate) {
    }

    public void startSession(final DelegatedDisplayCallback delegate, final OPISession opiSession) {
    }

    public void endSession() {
    }

    public void suspendSession() {
    }

    public void resumeSession() {
    }

    public DeviceResponse deviceOutput(final DeviceRequest request) {
        System.out.println("display: " + request.getTextAsString());
        return new DeviceResponse(true);
    }

    public DeviceResponse deviceInput(final DeviceRequest request) {
        System.out.println("input: " + request.getTextAsString());
        try {
            final String line = console.readLine();
            final DeviceResponse response = new DeviceResponse(line != null);
            response.setOperatorInput(line);
            return response;
        } catch (IOException e) {
            return new DeviceResponse(false);
        }
    }
}
