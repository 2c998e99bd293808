/*
 * Sends remote-control commands to a desktop HTTP service on port 8080 and returns the response
 * text. Each call to send or sendWithBody builds a fresh RequestTask for the stored host and runs
 * its request on the calling thread, using the command's enum name as the last URL path segment.
 * Failures are logged and turned into an empty string rather than thrown. The AsyncTask entry
 * point, when the task is executed, sends only the first command as a GET and discards the reply.
 */
package com.rallerel.butsaty.pcremotecontrol;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.locks.ReentrantLock;

public final class PcManagerClient {

    private String host;


    public PcManagerClient(String host) {
        this.host = host;
    }


    /**
     * Each constant's name is used verbatim as the final URL path segment, so renaming a constant
     * changes the endpoint it calls; e.g. VolumeUp requests .../api/pcmanager/VolumeUp.
     */
    public enum PcCommand {
        SchemaVersion, Test, PowerOff, SetTimer, Mute, VolumeUp, VolumeDown, BrightnessUp, BrightnessDown, PlayPause, NextTrack, PreviousTrack, SendInput
    }


    public enum HttpMethod {
        GET, POST
    }


    /**
     * sendCommand is called directly rather than through AsyncTask.execute, so the caller's thread
     * blocks until the reply arrives or a timeout fires.
     */
    public String send(PcCommand command, HttpMethod method) {
        return new RequestTask(host).sendCommand(command, method);
    }


    public String sendWithBody(PcCommand command, String body) {
        return new RequestTask(host).sendCommandWithBody(command, body);
    }


    private class RequestTask extends AsyncTask {

        private String host;
        private ReentrantLock lock = new ReentrantLock();
        private final String userAgent = "Mozilla/5.0";


        public RequestTask(String host) {
            this.host = host;
        }


        /**
         * Opens the connection with 1000 ms connect and read timeouts and reads the status code
         * first, which sends the request. It then joins every body line with no separators, so a
         * multi-line reply comes back as a single line.
         */
        private String request(String url, HttpMethod method) throws MalformedURLException {
            URL u = new URL(url);
            HttpURLConnection connection = null;
            StringBuffer response = null;


            try {
                connection = (HttpURLConnection) u.openConnection();

                connection.setConnectTimeout(1000);
                connection.setReadTimeout(1000);
                connection.setRequestMethod(method.toString());
                connection.setRequestProperty("User-Agent", userAgent);
                int responseCode = connection.getResponseCode();


                System.out.println("\nSending " + method.toString() + " request to URL : " + url);
                System.out.println("Response Code : " + responseCode);

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));

                String inputLine;
                response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }

                in.close();

            } catch (Exception e) {
                System.out.println(e);
            } finally {
                if (connection != null) {
                    System.out.println("Connection is disconnected!");

                    connection.disconnect();
                }
            }

            System.out.println(response.toString());

            return response.toString();
        }


        private String postJson(String url, String body) throws IOException {
            URL u = new URL(url+"/"+body);
            HttpURLConnection connection = (HttpURLConnection) u.openConnection();

            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("charset", "utf-8");
            connection.setUseCaches(false);

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()));

            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }

            in.close();
            connection.getResponseCode();
            connection.disconnect();

            return response.toString();
        }


        /**
         * Any exception is logged and turned into "", so callers cannot tell a failure from an
         * empty reply.
         */
        public String sendCommand(PcCommand command, HttpMethod method) {
            String url = String.format("http://%s:%s/%s/%s",
                    host,
                    "8080",
                    "api/pcmanager",
                    command.toString());

            try {
                return request(url, method);

            } catch (Exception e) {
                Log.e("", e.getMessage());
                System.out.println(e);

                return "";
            }
        }


        public String sendCommandWithBody(PcCommand command, String body) {
            String url = String.format("http://%s:%s/%s/%s",
                    host,
                    "8080",
                    "api/pcmanager",
                    command.toString());

            try {
                return postJson(url, body);

            } catch (Exception e) {
                Log.e("", e.getMessage());
                System.out.println(e);

                return "";
            }
        }


        /**
         * Only commands[0] is sent, always as GET. Its reply is dropped, and the method returns ""
         * on success or null if sending threw.
         */
        protected String executeCommand(PcCommand... commands) {
            try {
                lock.lock();

                sendCommand(commands[0], HttpMethod.GET);

                return "";

            } catch (Exception e) {
                return null;

            } finally {
                lock.unlock();
            }
        }

        /**
         * The raw parameter array is cast to PcCommand[], so the task must be executed with a
         * PcCommand array.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return executeCommand((PcCommand[]) params);
        }
    }
}
