/*
 * Starts real redis-server processes for tests that need plain, sentinel or cluster setups. Each
 * Process is tracked so that close() and a JVM shutdown hook can stop it. Every start goes through
 * start(), which refuses a port that already answers and then polls PING until the new server
 * replies or gives up. cluster() builds on server() and runs redis-cli to join the nodes. close()
 * stops all processes, waits for them, then deletes the temporary directory with its logs and
 * config files.
 */
package com.ixdario.testsupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * Extra redis-server processes (plain, sentinel or cluster nodes) on loopback ports, started by a
 * test and stopped by {@link #close()}. Each runs in its own temporary directory with its log there.
 */
public class RedisServers implements AutoCloseable {
    private final List<Process> processes = new ArrayList<>();
    private final Path dir;

    public RedisServers() throws Exception {
        // The processes run with this directory as their working directory, so sentinel configs,
        // cluster node files and logs all land here.
        dir = Files.createTempDirectory("uaf-redis");
        // also when the test JVM is stopped before close()
        Runtime.getRuntime().addShutdownHook(new Thread(() -> processes.forEach(Process::destroy)));
    }

    /** A redis-server on 127.0.0.1:port with the given extra arguments, once it answers PING. */
    public void server(int port, String... args) throws Exception {
        // Passing an empty --save and turning appendonly off disables persistence, so the servers
        // write nothing beyond logs and node files.
        List<String> command = new ArrayList<>(Arrays.asList("redis-server", "--port", "" + port,
                "--bind", "127.0.0.1", "--save", "", "--appendonly", "no"));
        command.addAll(Arrays.asList(args));
        start(port, command);
    }

    /** A sentinel on 127.0.0.1:port watching the master 127.0.0.1:masterPort under masterName. */
    public void sentinel(int port, String masterName, int masterPort) throws Exception {
        Path conf = dir.resolve("sentinel-" + port + ".conf");
        // The trailing 1 is the quorum: a single sentinel is enough to agree that the master is
        // down.
        Files.write(conf, ("port " + port + "\nbind 127.0.0.1\nsentinel monitor " + masterName
                + " 127.0.0.1 " + masterPort + " 1\n").getBytes(StandardCharsets.UTF_8));
        start(port, Arrays.asList("redis-server", conf.toString(), "--sentinel"));
    }

    /** Three or more cluster nodes joined into one cluster of masters, once its state is ok. */
    public void cluster(int... ports) throws Exception {
        List<String> create = new ArrayList<>(Arrays.asList("redis-cli", "--cluster", "create"));
        for (int port : ports) {
            server(port, "--cluster-enabled", "yes", "--cluster-config-file", "nodes-" + port + ".conf");
            create.add("127.0.0.1:" + port);
        }
        // With zero replicas every node becomes a master, and --cluster-yes accepts the proposed
        // slot layout without a prompt. redis-cli needs at least three masters for this.
        create.addAll(Arrays.asList("--cluster-replicas", "0", "--cluster-yes"));
        Process p = new ProcessBuilder(create).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("cluster-create.log").toFile()).start();
        // redis-cli output goes to cluster-create.log inside dir, which is why the message points
        // there.
        if (p.waitFor() != 0) {
            throw new IllegalStateException("redis-cli --cluster create failed, see " + dir);
        }
        for (int port : ports) {
            // Each node is polled every 100 ms until CLUSTER INFO reports state ok, and the wait
            // fails once i passes 100, after roughly 10 s.
            for (int i = 0; !clusterOk(port); i++) {
                if (i > 100) {
                    throw new IllegalStateException("cluster not ready on " + port);
                }
                Thread.sleep(100);
            }
        }
    }

    private static boolean clusterOk(int port) {
        try (Jedis jedis = new Jedis("127.0.0.1", port)) {
            return jedis.clusterInfo().contains("cluster_state:ok");
        }
    }

    private void start(int port, List<String> command) throws Exception {
        // A successful PING means another server already holds the port, so the throw, which the
        // catch below does not intercept, stops the test from using it. A JedisConnectionException
        // is the expected case, meaning the port is free.
        try (Jedis jedis = new Jedis("127.0.0.1", port)) {
            jedis.ping();
            throw new IllegalStateException("port " + port + " is already in use");
        } catch (JedisConnectionException free) {
            // nothing listens there yet
        }
        File log = dir.resolve("redis-" + port + ".log").toFile();
        Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(log).start();
        // The process is recorded before the wait, so one that never answers is still stopped by
        // close() or by the hook.
        processes.add(p);
        for (int i = 0;; i++) {
            try (Jedis jedis = new Jedis("127.0.0.1", port)) {
                jedis.ping();
                return;
            } catch (Exception e) {
                // Startup gives up after about 10 s, or as soon as the process has exited, and the
                // exception message carries the server's whole log.
                if (i > 100 || !p.isAlive()) {
                    throw new IllegalStateException("redis on port " + port + " did not start: "
                            + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8), e);
                }
                Thread.sleep(100);
            }
        }
    }

    @Override
    public void close() throws Exception {
        for (Process p : processes) {
            p.destroy();
        }
        // Every process is signalled first and then waited for, so they stop in parallel and their
        // files are released before deletion.
        for (Process p : processes) {
            p.waitFor();
        }
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse path order deletes files before the directories that contain them, so the
            // temporary directory itself goes last.
            files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }
}
