/*
 * Stand-in for the OCR web service that OCROptimizationTester posts its image to (IOD_OCR_URL);
 * the real service can't be reached here. Start it with `java stubs/OcrService.java PORT` and
 * point the tester at it with -Docr.url=http://localhost:PORT/.
 *
 * It takes a multipart/form-data POST with the fields "apikey" (any key is accepted; it keeps
 * no accounts) and "file", hands the file to Debian's tesseract (package tesseract-ocr) and
 * answers 200 with pretty-printed JSON whose recognized text stands on a line of its own as
 * "text": "...", followed by another field. A request without a file part gets 400, a failed
 * recognition 500.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class OcrService
    {
        public static void main(String[] args) throws IOException
            {
                int port = Integer.parseInt(args[0]);
                HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
                server.createContext("/", OcrService::handle);
                server.start();
                System.err.println("OCR stand-in listening on http://localhost:" + port + "/");
            }

        static void handle(HttpExchange exchange) throws IOException
            {
                try
                    {
                        byte[] body = exchange.getRequestBody().readAllBytes();
                        String type = exchange.getRequestHeaders().getFirst("Content-Type");
                        byte[] file = null;
                        String fileName = "image";
                        int b = type == null ? -1 : type.indexOf("boundary=");
                        if (b >= 0)
                            {
                                String boundary = type.substring(b + 9).trim();
                                byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
                                byte[] partEnd = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
                                int start = indexOf(body, delimiter, 0);
                                while (start >= 0 && file == null)
                                    {
                                        int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                                        int end = headersEnd < 0 ? -1 : indexOf(body, partEnd, headersEnd + 4);
                                        if (end < 0)
                                            break;
                                        String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
                                        if (headers.contains("name=\"file\""))
                                            {
                                                int f = headers.indexOf("filename=\"");
                                                if (f >= 0)
                                                    fileName = headers.substring(f + 10, headers.indexOf('"', f + 10));
                                                file = new byte[end - headersEnd - 4];
                                                System.arraycopy(body, headersEnd + 4, file, 0, file.length);
                                            }
                                        start = end + 2;
                                    }
                            }
                        if (file == null)
                            {
                                answer(exchange, 400, "{\n    \"error\": \"no file part in the request\"\n}\n");
                                return;
                            }
                        String text = recognize(file, fileName);
                        if (text == null)
                            {
                                answer(exchange, 500, "{\n    \"error\": \"tesseract could not read the file\"\n}\n");
                                return;
                            }
                        answer(exchange, 200, "{\n    \"text\": \"" + escape(text) + "\",\n    \"file\": \"" + escape(fileName) + "\"\n}\n");
                    }
                catch (Exception e)
                    {
                        answer(exchange, 500, "{\n    \"error\": \"" + escape(String.valueOf(e)) + "\"\n}\n");
                    }
            }

        static String recognize(byte[] file, String fileName) throws IOException, InterruptedException
            {
                String suffix = fileName.lastIndexOf('.') >= 0 ? fileName.substring(fileName.lastIndexOf('.')) : ".img";
                File image = File.createTempFile("ocr", suffix);
                try
                    {
                        Files.write(image.toPath(), file);
                        Process p = new ProcessBuilder("tesseract", image.getPath(), "stdout")
                            .redirectError(ProcessBuilder.Redirect.DISCARD).start();
                        byte[] out = p.getInputStream().readAllBytes();
                        return p.waitFor() == 0 ? new String(out, StandardCharsets.UTF_8) : null;
                    }
                finally
                    {
                        image.delete();
                    }
            }

        static int indexOf(byte[] data, byte[] pattern, int from)
            {
                for (int i = Math.max(from, 0); i + pattern.length <= data.length; i++)
                    {
                        int j = 0;
                        while (j < pattern.length && data[i + j] == pattern[j])
                            j++;
                        if (j == pattern.length)
                            return i;
                    }
                return -1;
            }

        static String escape(String s)
            {
                StringBuilder sb = new StringBuilder();
                for (char c : s.toCharArray())
                    {
                        switch (c)
                            {
                                case '"': sb.append("\\\""); break;
                                case '\\': sb.append("\\\\"); break;
                                case '\n': sb.append("\\n"); break;
                                case '\r': sb.append("\\r"); break;
                                case '\t': sb.append("\\t"); break;
                                case '\f': sb.append("\\f"); break;
                                case '\b': sb.append("\\b"); break;
                                default:
                                    if (c < 0x20)
                                        sb.append(String.format("\\u%04x", (int) c));
                                    else
                                        sb.append(c);
                            }
                    }
                return sb.toString();
            }

        static void answer(HttpExchange exchange, int status, String json) throws IOException
            {
                byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream os = exchange.getResponseBody())
                    {
                        os.write(bytes);
                    }
            }
    }
