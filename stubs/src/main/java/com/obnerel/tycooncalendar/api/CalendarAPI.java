// Stand-in for the calendar mod's API: the date follows the overworld's day time from a start date.
package com.obnerel.tycooncalendar.api;

import java.time.LocalDate;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public final class CalendarAPI {
    private static final LocalDate START = LocalDate.parse(System.getProperty("tycooncalendar.start", "2023-01-16"));

    private CalendarAPI() {}

    public static int ticksPerDay() {
        return 24000;
    }

    public static LocalDate today(Level level) {
        return START.plusDays(Math.floorDiv(level.getDayTime() + 6000, ticksPerDay()));
    }

    public static LocalDate today(MinecraftServer server) {
        return today(server.overworld());
    }

    public static Component formatShort(LocalDate date) {
        return Component.translatable("tycooncalendar.date.short", date.getDayOfMonth(),
                Component.translatable("tycooncalendar.month." + date.getMonthValue()), date.getYear());
    }
}
