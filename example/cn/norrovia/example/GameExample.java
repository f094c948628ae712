package cn.norrovia.example;

import cn.norrovia.base.NorroViaManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The game's part: starts the SDK, hands it each JSON call of the file named by -Dcalls (one a line)
 * and prints the result that comes back, waiting at most 10 seconds for each.
 * Runs under Robolectric, the Android device's stand-in: mvn -Pexample test [-Dcalls=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    @Test
    public void playCalls() throws Exception {
        BlockingQueue<String> results = new LinkedBlockingQueue<>();
        NorroViaManager.init(results::add);
        for (String call : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            if (call.isBlank()) {
                continue;
            }
            System.out.println("game  -> " + call);
            NorroViaManager.callJsonApi(call);
            String result = results.poll(10, TimeUnit.SECONDS);
            System.out.println("game <-  " + (result == null ? "(no result within 10 s)" : result) + "\n");
        }
    }
}
