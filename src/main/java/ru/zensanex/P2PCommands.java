/*
 * Registers one command, p2ptps, whose executor passes the command context's server and source to
 * showStatus. showStatus derives a TPS figure from method_3830, a 95th-percentile figure from a
 * sorted copy of field_4573, and buffer and bridge counts from a P2PDiagnostics snapshot. It sends
 * them to the source as one line and returns the rounded TPS as the command result.
 */
package ru.zensanex;

import com.mojang.brigadier.CommandDispatcher;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_7157;
import net.minecraft.server.MinecraftServer;

import ru.zensanex.network.P2PDiagnostics;

final class P2PCommands {
    private P2PCommands() {
    }

    /**
     * Only the dispatcher is used; the other two parameters let the method match the callback that
     * ZensaNexMod registers it with.
     */
    static void register(
            CommandDispatcher<class_2168> dispatcher,
            class_7157 registryAccess,
            class_2170.class_5364 environment
    ) {
        dispatcher.register(class_2170.method_9247("p2ptps")
                .executes(context -> showStatus(context.getSource().method_9211(), context.getSource())));
    }

    private static int showStatus(MinecraftServer server, class_2168 source) {
        double mspt = server.method_3830();
        double targetTps = 20.0;
        // A reading of zero or below falls back to the 20 target instead of dividing by it;
        // otherwise 1000/mspt is capped at 20, so 40 gives 25 capped to 20 and 80 gives 12.5.
        double tps = mspt <= 0.0 ? targetTps : Math.min(targetTps, 1000.0 / mspt);
        // Sorting a copy leaves the order of the server's own array untouched.
        long[] samples = Arrays.copyOf(server.field_4573, server.field_4573.length);
        Arrays.sort(samples);
        // The index is floor((n-1)*0.95), so 100 samples pick index 94; the sample is divided by
        // 1,000,000 before display.
        double p95Mspt = samples[(int) Math.floor((samples.length - 1) * 0.95)] / 1_000_000.0;
        P2PDiagnostics.Snapshot p2p = P2PDiagnostics.snapshot();
        // Locale.ROOT keeps a dot as the decimal separator; bytes over 1048576 give MiB, so
        // 3145728 bytes shows as 3.00.
        String message = String.format(Locale.ROOT,
                "TPS: %.1f / %.1f | MSPT: %.1f (P95 %.1f) | P2P buffer: %.2f MiB | bridges: %d",
                tps,
                targetTps,
                mspt,
                p95Mspt,
                p2p.bufferedBytes() / 1048576.0,
                p2p.activeBridges());
        source.method_9226(() -> class_2561.method_43470(message), false);
        // Math.round sends 12.5 to 13.
        return (int) Math.round(tps);
    }
}
