// Stand-in for Minecraft 1.21.1's class_148 (crash exception): carries a crash report.
package net.minecraft;

public class class_148 extends RuntimeException {
    private final class_128 report;

    public class_148(class_128 report) {
        super(report.title(), report.cause());
        this.report = report;
    }

    public class_128 report() {
        return report;
    }
}
