package com.evsafen.sdk.config;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/** The config center fetch reaches the stand-in by the app's own https URL and gets the config the run stored. */
@RunWith(RobolectricTestRunner.class)
public class ConfigCenterServerTest {
    @Test
    public void configFetchGetsTheStoredConfig() throws Exception {
        File config = new File(StandInServer.start(), "config_center.json");
        JSONObject stored = new JSONObject(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
        String impl = "BLOG-" + System.nanoTime();
        Files.write(config.toPath(), stored.put("UELogImpl", impl).toString().getBytes(StandardCharsets.UTF_8));

        Request request = new Request.Builder().url("https://config.prod.example/app/configs/getConfig")
                .post(RequestBody.create(MediaType.parse("application/json"), "{\"pid\":\"80082\",\"vid\":\"8010025\",\"gid\":\"\"}"))
                .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            JSONObject answer = new JSONObject(response.body().string());
            assertEquals(0, answer.getInt("status"));
            assertEquals(impl, answer.getJSONObject("data").getString("UELogImpl"));
        }
    }
}
