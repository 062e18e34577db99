/*
 * Draws the broker desk for a container menu and turns clicks into order, margin and chart-request
 * payloads sent to the server. All market data comes from the static fields of ClientExchange
 * (market, chart, last order result), so every frame redraws from whatever the network last
 * delivered. The market tab shows a scrollable company list, the selected company's price line,
 * chart, order estimates and positions, and the depot tab shows a table of all positions with
 * totals. containerTick picks a first company once data exists and refreshes widget visibility and
 * enabled state every tick, since tabs, positions and listings change outside widget callbacks.
 * Each frame clears the TextFit collector, draws, then shows any tooltip that drawing registered.
 */
package com.obnerel.tycoonexchange.client;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tycooncalendar.api.CalendarAPI;
import com.obnerel.tycoonexchange.broker.BrokerMenu;
import com.obnerel.tycoonexchange.network.Payloads;
import com.obnerel.tycoonexchange.stock.Companies;

import java.time.LocalDate;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/** The broker desk: a list of every company on the left, the selected company's chart plus one order form
 *  on the right, and a depot tab with positions, totals and margin. */
public class BrokerScreen extends AbstractContainerScreen<BrokerMenu> {

    // Window.
    private static final int W = 400, H = 246;
    // Company list (market tab).
    private static final int LIST_X = 6, LIST_Y = 32, LIST_W = 150, ROW_H = 12, ROWS = 17;
    // Right column, shared by chart, positions, and the order form.
    private static final int PANEL_X = 162, PANEL_W = 232;
    /**
     * The chart band is CHART_Y to CHART_Y + CHART_H in window coordinates; the range buttons sit
     * 14 px above it.
     */
    private static final int CHART_Y = 70, CHART_H = 64;
    /**
     * The order strip starts here: the shares label, then the edit box 10 px lower, estimates at
     * +27 and +37, order buttons at +48, position lines from +67 and the result line at +94.
     */
    private static final int ORDER_Y = 140;
    // Depot table.
    private static final int DEPOT_ROWS = 12, DEPOT_Y = 44;

    private static final int DEPOT_GAP = 6; // column gap assumed when deciding whether full amounts fit

    // Palette.
    private static final int PANEL = 0xFFC6C6C6, LIGHT = 0xFFFFFFFF, SHADOW = 0xFF555555;
    private static final int LIST_BG = 0xFF2B2B2B, LIST_ALT = 0xFF333333, LIST_SEL = 0xFF3C5A3C, LIST_HOVER = 0xFF444444;
    private static final int CHART_BG = 0xFF1E1E1E;
    private static final int TEXT = 0x404040, WHITE = 0xFFE0E0E0, GREY = 0xFF9A9A9A;
    private static final int GOOD = 0xFF3FB950, BAD = 0xFFE5534B, GOOD_DARK = 0x2E7D32, BAD_DARK = 0xB02020;
    private static final int WARN = 0xFFE3B341;

    /**
     * A range button's index is the byte sent in ChartRequestPayload, so this order must match
     * what the server expects for each range.
     */
    private static final String[] RANGE_KEYS = {"1m", "1y", "5y", "all"};
    /**
     * cycleLeverage steps through these in ascending order and wraps to 1, so the list must stay
     * sorted.
     */
    private static final int[] LEVERAGES = {1, 2, 3, 5, 10, 20};

    private int tab;                  // 0 = market, 1 = depot
    /**
     * Company id of the market-tab selection; null until containerTick or a click picks one.
     */
    private String selected;
    private int scroll;               // first visible row in the company list
    /**
     * depotSelected is an index into the current positions() list, -1 for none, so it follows
     * whatever row sits at that index after the list changes.
     */
    private int depotScroll, depotSelected = -1;
    /**
     * Index into RANGE_KEYS; 1 starts the chart on the one-year range.
     */
    private byte range = 1;
    private int leverage = 1;         // the next order's leverage

    /**
     * Widgets are rebuilt by each init(), while the state fields above keep their values.
     */
    private EditBox quantity;
    private final Button[] rangeButtons = new Button[4];
    private final Button[] orderButtons = new Button[4]; // buy, sell, short, cover
    private Button leverageButton;
    private Button timesTen, divTen;
    private Button marginButton, closeButton;
    private Button marketTab, depotTab;

    /** Fits text to a width and collects hover tooltips; cleared every frame. */
    private final TextFit fit = new TextFit();

    /**
     * Setting imageWidth and imageHeight here lets the base class centre the 400 by 246 window
     * when it computes leftPos and topPos in init().
     */
    public BrokerScreen(BrokerMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = W;
        this.imageHeight = H;
    }

    @Override
    protected void init() {
        // super.init() computes leftPos and topPos, so every bounds call below is absolute and
        // must come after it.
        super.init();
        int x = leftPos, y = topPos;

        // The tab callbacks only change tab; visibility catches up at the next updateVisibility
        // call from containerTick.
        marketTab = addRenderableWidget(Button.builder(Component.translatable("tycoonexchange.broker.tab.market"),
                        b -> tab = 0).bounds(x + W - 126, y + 4, 60, 14).build());
        depotTab = addRenderableWidget(Button.builder(Component.translatable("tycoonexchange.broker.tab.depot"),
                        b -> tab = 1).bounds(x + W - 64, y + 4, 58, 14).build());

        // Chart range buttons, right aligned above the chart.
        int chartRight = x + PANEL_X + PANEL_W;
        // r is a fresh byte per iteration so each lambda captures its own range. Buttons are 25 px
        // wide at a 26 px pitch starting 104 px left of the chart edge, so the fourth ends 1 px
        // short of it.
        for (int i = 0; i < 4; i++) {
            byte r = (byte) i;
            rangeButtons[i] = addRenderableWidget(Button.builder(
                            Component.translatable("tycoonexchange.broker.range." + RANGE_KEYS[i]),
                            b -> { range = r; requestChart(); })
                    .bounds(chartRight - 104 + i * 26, y + CHART_Y - 14, 25, 12).build());
        }

        // Order form: shares, x10, :10, leverage. The order buttons sit below the estimate lines.
        int formY = y + ORDER_Y + 10;
        quantity = new EditBox(font, x + PANEL_X, formY, 70, 14,
                Component.translatable("tycoonexchange.broker.shares"));
        // Only digits, at most 15 of them, so the text always parses into a long. The empty string
        // is allowed so the field can be cleared, and shares() reads it as 0.
        quantity.setFilter(s -> s.isEmpty() || s.chars().allMatch(Character::isDigit) && s.length() <= 15);
        // The quantity resets to 1 on each init(), while leverage keeps its value and the button
        // label is rebuilt from it.
        quantity.setValue("1");
        addRenderableWidget(quantity);

        // Along the 232 px panel: edit box 70 px, x10 at +72, :10 at +95, and the leverage button
        // at +120 and 112 px wide, ending exactly at the panel's right edge.
        timesTen = addRenderableWidget(Button.builder(Component.literal("x10"), b -> scaleQuantity(10))
                .bounds(x + PANEL_X + 72, formY, 22, 14).build());
        divTen = addRenderableWidget(Button.builder(Component.literal(":10"), b -> scaleQuantity(-10))
                .bounds(x + PANEL_X + 72 + 23, formY, 22, 14).build());
        leverageButton = addRenderableWidget(Button.builder(leverageText(), b -> cycleLeverage())
                .bounds(x + PANEL_X + 72 + 48, formY, 112, 14).build());

        String[] keys = {"buy", "sell", "short", "cover"};
        // Four 56 px buttons with 2 px gaps take 230 of the 232 px panel.
        int oy = y + ORDER_Y + 10 + 38, bw = 56;
        for (int i = 0; i < 4; i++) {
            // The button index is the action byte: 0 buy, 1 sell, 2 short, 3 cover, the same codes
            // closeSelected sends.
            byte action = (byte) i;
            orderButtons[i] = addRenderableWidget(Button.builder(
                            Component.translatable("tycoonexchange.broker.order." + keys[i]),
                            b -> order(action))
                    .bounds(x + PANEL_X + i * (bw + 2), oy, bw, 16).build());
        }

        marginButton = addRenderableWidget(Button.builder(Component.translatable("tycoonexchange.broker.topup"),
                        b -> topUp()).bounds(x + 6, y + H - 24, 120, 16).build());
        closeButton = addRenderableWidget(Button.builder(Component.translatable("tycoonexchange.broker.close"),
                        b -> closeSelected()).bounds(x + 6 + 124, y + H - 24, 120, 16).build());

        // Called once here so the first frame already shows the right widgets before any tick
        // runs.
        updateVisibility();
    }

    private void updateVisibility() {
        // Greying the current tab's own button marks it as the active tab.
        boolean market = tab == 0;
        for (Button b : rangeButtons) b.visible = market;
        for (Button b : orderButtons) b.visible = market;
        quantity.visible = market;
        timesTen.visible = market;
        divTen.visible = market;
        leverageButton.visible = market;
        marginButton.visible = !market;
        closeButton.visible = !market;
        marketTab.active = !market;
        depotTab.active = market;

        Payloads.PosRow pos = selectedPosition();
        // A short can always receive margin, but a long only while it carries a loan, which
        // matches the cap in topUp.
        marginButton.active = pos != null && (pos.side() == 1 || pos.loan() > 0);
        closeButton.active = pos != null;

        Payloads.Row row = row(selected);
        // Status 0 is a listed company; 1 (IPO pending) and 2 (bankrupt) disable every order.
        for (int i = 0; i < 4; i++)
            orderButtons[i].active = row != null && row.status() == 0;
        if (market && row != null) {
            // SELL needs a long to dispose of, COVER needs a short.
            orderButtons[1].active = row.status() == 0 && position(selected, 0) != null;
            orderButtons[3].active = row.status() == 0 && position(selected, 1) != null;
        }
    }

    /**
     * The current leverage is passed as the translation argument, so the label must be rebuilt
     * whenever leverage changes.
     */
    private Component leverageText() {
        return Component.translatable("tycoonexchange.broker.leverage", leverage);
    }

    private void cycleLeverage() {
        // Without market data the cap is taken as 5.
        int max = ClientExchange.market == null ? 5 : ClientExchange.market.params().maxLeverage();
        int next = 1;
        // Takes the first entry above the current leverage that is within the cap, otherwise 1.
        // With a cap of 5, a leverage of 3 becomes 5 and the next click gives 1. A leverage above
        // a lowered cap also drops back to 1.
        for (int l : LEVERAGES) if (l > leverage && l <= max) { next = l; break; }
        leverage = next;
        leverageButton.setMessage(leverageText());
    }

    private void scaleQuantity(int factor) {
        long q = shares();
        // Multiplying treats 0 as 1 and caps the result at twelve nines, inside the 15-digit
        // filter. Dividing floors at 1: 25 :10 gives 2, and 5 :10 gives 0, which becomes 1.
        q = factor > 0 ? Math.min(999_999_999_999L, Math.max(1, q) * factor) : Math.max(1, q / -factor);
        quantity.setValue(Long.toString(q));
    }

    private long shares() {
        // An empty field or any parse failure counts as 0 shares, which order() treats as nothing
        // to send.
        try { return quantity.getValue().isEmpty() ? 0 : Long.parseLong(quantity.getValue()); }
        catch (NumberFormatException e) { return 0; }
    }

    private void order(byte action) {
        // Only the selection and a positive count are checked here; the server decides whether the
        // order goes through.
        if (selected == null || shares() <= 0) return;
        // The largest leverage, 20, fits in the byte.
        PacketDistributor.sendToServer(new Payloads.OrderPayload(action, selected, shares(), (byte) leverage));
    }

    /** Asks the server for the selected company's chart in the current range. */
    private void requestChart() {
        // The reply lands in ClientExchange.chart. renderChart draws it only when its company
        // matches the selection, so a late reply for an earlier company is never shown.
        if (selected != null) PacketDistributor.sendToServer(new Payloads.ChartRequestPayload(selected, range));
    }

    /** Selects a company and fetches its history, so the chart follows the selection. */
    private void select(String id) {
        selected = id;
        requestChart();
    }

    private void topUp() {
        Payloads.PosRow pos = selectedPosition();
        Payloads.Row row = pos == null ? null : row(pos.company());
        if (pos == null || row == null) return;
        // Market value in cents at the current price.
        long value = Math.round(pos.shares() * row.price());
        // For example, 50 shares at 2,000 cents are worth 100,000, so the top-up is 10,000.
        long amount = Math.max(100, value / 10); // 10% of the position, at least 100 cents
        // A long with a loan of 3,000 would get 3,000 instead of 10,000. A short has no cap. A
        // long with no loan has its button disabled by updateVisibility.
        if (pos.side() == 0) amount = Math.min(amount, pos.loan()); // no need to overshoot a loan
        PacketDistributor.sendToServer(new Payloads.MarginPayload(pos.company(), pos.side(), amount));
    }

    private void closeSelected() {
        Payloads.PosRow pos = selectedPosition();
        if (pos == null) return;
        // A long is closed by selling, a short by covering.
        PacketDistributor.sendToServer(new Payloads.OrderPayload(
                (byte) (pos.side() == 0 ? 1 : 3), pos.company(), pos.shares(), (byte) 1));
    }

    // ── derived data ──────────────────────────────────────────────────────────

    private static List<Payloads.Row> rows() {
        // An empty list when no market data has arrived lets every caller loop without null
        // checks.
        return ClientExchange.market == null ? List.of() : ClientExchange.market.rows();
    }

    private static List<Payloads.PosRow> positions() {
        return ClientExchange.market == null ? List.of() : ClientExchange.market.positions();
    }

    private static Payloads.Row row(String id) {
        // A null id, as before any selection, finds nothing.
        if (id == null) return null;
        for (Payloads.Row r : rows()) if (r.id().equals(id)) return r;
        return null;
    }

    private static Payloads.PosRow position(String id, int side) {
        // Returns the first position for this company and side, or null; a null id never matches.
        for (Payloads.PosRow p : positions()) if (p.company().equals(id) && p.side() == side) return p;
        return null;
    }

    private Payloads.PosRow selectedPosition() {
        List<Payloads.PosRow> list = positions();
        // The bounds check covers a list that has shrunk under a stale depotSelected.
        return depotSelected >= 0 && depotSelected < list.size() ? list.get(depotSelected) : null;
    }

    // Position value at the given price, less the loan for a long, or collateral less the buy-back cost for a short.
    static double equity(Payloads.PosRow p, double price) {
        // For example, a long of 10 shares at 500 cents with a 2,000 loan is worth 3,000. A short
        // of 10 at 500 with 8,000 collateral is also worth 3,000.
        return p.side() == 0 ? p.shares() * price - p.loan() : p.collateral() - p.shares() * price;
    }

    /**
     * Rounds to whole cents before formatting, since equity and estimates come in as doubles.
     */
    static String money(double cents) { return MoneyAPI.format(Math.round(cents)); }

    static String percent(double fraction) {
        // 0.0123 becomes "+1.23 %". Locale.ROOT keeps a dot as the decimal mark whatever the
        // client language.
        return String.format(Locale.ROOT, "%+.2f %%", fraction * 100);
    }

    // ── interaction ───────────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Coordinates are made relative to the window so they can be compared with the layout
        // constants.
        int rx = (int) mx - leftPos, ry = (int) my - topPos;
        if (tab == 0 && rx >= LIST_X && rx < LIST_X + LIST_W && ry >= LIST_Y && ry < LIST_Y + ROW_H * ROWS) {
            // A click at ry 56 with scroll 5 hits row 5 + (56 - 32) / 12 = 7. Clicks below the
            // last company fall through to super.
            int i = scroll + (ry - LIST_Y) / ROW_H;
            if (i < rows().size()) { select(rows().get(i).id()); return true; }
        }
        // Right-clicking a depot row opens its company in the market tab.
        if (tab == 1 && rx >= 6 && rx < 394 && ry >= DEPOT_Y && ry < DEPOT_Y + ROW_H * DEPOT_ROWS) {
            // The hit box spans 6 to 394, the table's full width inside the 6 px margins.
            int i = depotScroll + (ry - DEPOT_Y) / ROW_H;
            if (i < positions().size()) {
                depotSelected = i;
                // A left click only selects the depot row. Button 1 also selects the company,
                // which requests its chart, and returns to the market tab.
                if (button == 1) { select(positions().get(i).company()); tab = 0; }
                return true;
            }
        }
        // Anything not handled above goes to the widgets.
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // Each notch moves one row, clamped to 0 and size minus ROWS; with 20 companies and 17
        // rows the largest scroll is 3. The event always goes to the active tab's list wherever
        // the pointer is, and returning true consumes it.
        if (tab == 0) scroll = (int) Math.max(0, Math.min(Math.max(0, rows().size() - ROWS), scroll - Math.signum(scrollY)));
        else depotScroll = (int) Math.max(0, Math.min(Math.max(0, positions().size() - DEPOT_ROWS), depotScroll - Math.signum(scrollY)));
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        // Key 256 is Escape in GLFW and still reaches super so the screen can close. While the
        // edit box has focus it takes every other key, and canConsumeInput stops keys it ignores
        // from reaching the container screen, which would otherwise close on the inventory key.
        if (quantity.isFocused() && key != 256)
            return quantity.keyPressed(key, scan, modifiers) || quantity.canConsumeInput()
                    || super.keyPressed(key, scan, modifiers);
        return super.keyPressed(key, scan, modifiers);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Once market data has arrived, select the first listed company, or the first row if none is listed.
        if (selected == null && !rows().isEmpty()) {
            // Prefers the first company with status 0; if none is listed, the first row is used so
            // the panel is never left empty.
            Payloads.Row first = rows().stream().filter(r -> r.status() == 0)
                    .findFirst().orElse(rows().get(0));
            select(first.id());
        }
        // Runs every tick because positions, listing status and the tab can change without any
        // widget event.
        updateVisibility();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Tooltips collected during the previous frame must be cleared before renderLabels
        // registers new ones.
        fit.clear();
        super.render(g, mouseX, mouseY, partialTick);
        // Drawn after super.render so it sits above the widgets. The tips were recorded in
        // window-relative label coordinates, so leftPos and topPos are passed to place them.
        fit.renderTooltip(g, font, mouseX, mouseY, leftPos, topPos);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos, y = topPos;
        // Panel body, then a one-pixel bevel: light on the top and left edges, shadow on the
        // bottom and right.
        g.fill(x, y, x + W, y + H, PANEL);
        g.fill(x, y, x + W, y + 1, LIGHT);
        g.fill(x, y, x + 1, y + H, LIGHT);
        g.fill(x, y + H - 1, x + W, y + H, SHADOW);
        g.fill(x + W - 1, y, x + W, y + H, SHADOW);

        if (tab == 0) {
            // Frame around the company list, and the chart background.
            g.fill(x + LIST_X - 1, y + LIST_Y - 1, x + LIST_X + LIST_W + 1, y + LIST_Y + ROW_H * ROWS + 1, SHADOW);
            g.fill(x + PANEL_X, y + CHART_Y, x + PANEL_X + PANEL_W, y + CHART_Y + CHART_H, CHART_BG);
        } else {
            g.fill(x + 5, y + DEPOT_Y - 1, x + W - 5, y + DEPOT_Y + ROW_H * DEPOT_ROWS + 1, SHADOW);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // From here on, coordinates are relative to the window, as renderLabels draws inside the
        // base class's translation.
        Payloads.MarketPayload m = ClientExchange.market;
        // The market tab button starts at W - 126 = 274, so the header stops 4 px before it.
        int headRight = 270; // the header stays left of the tab buttons
        // With no market data, only the title and a loading line are drawn, and the rest of this
        // method is skipped.
        if (m == null) { fit.draw(g, font, title, 6, 7, headRight - 6, TEXT);
            g.drawString(font, Component.translatable("tycoonexchange.broker.loading"), LIST_X, LIST_Y + 8, TEXT, false); return; }

        // Title, day and balance on one line when they fit; otherwise only day and balance.
        Component date = CalendarAPI.formatShort(LocalDate.ofEpochDay(m.day()));
        // The lambda builds the header from the compact flag it is given, which is passed on to
        // TextFit.money.
        Component head = TextFit.pick(font, headRight - 6, c -> Component.translatable(
                "tycoonexchange.broker.head", date, TextFit.money(m.balance(), c)));
        int titleW = font.width(title);
        // Title and header share the line with a 10 px gap only when both fit left of headRight;
        // otherwise the title is dropped.
        if (6 + titleW + 10 + font.width(head) <= headRight) {
            g.drawString(font, title, 6, 7, TEXT, false);
            g.drawString(font, head, 6 + titleW + 10, 7, TEXT, false);
        } else {
            fit.draw(g, font, head, 6, 7, headRight - 6, TEXT);
        }

        // The mouse is converted to window coordinates for the hover tests in the row renderers.
        if (tab == 0) { renderList(g, mouseX - leftPos, mouseY - topPos); renderPanel(g, m); }
        else renderDepot(g, m, mouseX - leftPos, mouseY - topPos);

        // The last order result stays visible for eight seconds.
        if (ClientExchange.result != null && System.currentTimeMillis() - ClientExchange.resultAt < 8000) {
            // resultAt is a wall-clock time in milliseconds, so the line disappears 8,000 ms after
            // it was set.
            int color = ClientExchange.resultOk ? GOOD_DARK : BAD_DARK;
            // On the market tab this is ORDER_Y + 94, below the position lines. On the depot tab
            // it is 212, between the totals lines at 192 and 202 and the buttons at 222.
            int yLine = tab == 0 ? ORDER_Y + 94 : DEPOT_Y + ROW_H * DEPOT_ROWS + 24;
            int xLine = tab == 0 ? PANEL_X : LIST_X;
            fit.draw(g, font, ClientExchange.result, xLine, yLine, W - xLine - 6, color);
        }
    }

    // ── company list ──────────────────────────────────────────────────────────

    private void renderList(GuiGraphics g, int mx, int my) {
        // The list heading sits 10 px above the first row.
        fit.draw(g, font, Component.translatable("tycoonexchange.broker.list_head"), LIST_X, LIST_Y - 10, LIST_W, TEXT);
        List<Payloads.Row> rows = rows();
        // At most ROWS rows are drawn, starting at scroll, and drawing stops early at the end of
        // the list.
        for (int i = 0; i < ROWS && scroll + i < rows.size(); i++) {
            Payloads.Row r = rows.get(scroll + i);
            int ry = LIST_Y + i * ROW_H;
            boolean hover = mx >= LIST_X && mx < LIST_X + LIST_W && my >= ry && my < ry + ROW_H;
            // The selected row wins over hover, and hover wins over the alternating stripe.
            g.fill(LIST_X, ry, LIST_X + LIST_W, ry + ROW_H,
                    r.id().equals(selected) ? LIST_SEL : hover ? LIST_HOVER : i % 2 == 0 ? LIST_BG : LIST_ALT);

            Component ticker = Component.translatable("tycoonexchange.ticker." + r.id());
            String right;
            int color;
            // Status 1 shows the IPO year in grey and status 2 a bankrupt marker in red, in place
            // of a price.
            if (r.status() == 1) {
                right = Component.translatable("tycoonexchange.broker.ipo_short",
                        LocalDate.ofEpochDay(r.firstDay()).getYear()).getString();
                color = GREY;
            } else if (r.status() == 2) {
                right = Component.translatable("tycoonexchange.broker.bankrupt_short").getString();
                color = BAD;
            } else {
                // Price plus the day's change; falls back to a compact price, then to the compact price alone.
                double change = r.prev() > 0 ? (double) r.price() / r.prev() - 1 : 0;
                String pct = String.format(Locale.ROOT, "%+.1f%%", change * 100);
                // The ticker reserves at most 40 px in this budget, so the price text always gets
                // at least 100 of the 150 px row.
                int room = LIST_W - 10 - Math.min(40, font.width(ticker));
                right = money(r.price()) + "  " + pct;
                // First fallback: compact price with the percentage. Second: compact price alone.
                if (font.width(right) > room) right = TextFit.money(r.price(), true) + "  " + pct;
                if (font.width(right) > room) right = TextFit.money(r.price(), true);
                color = change >= 0 ? GOOD : BAD;
            }
            // The right text is drawn 2 px from the row edge, and its width decides how much is
            // left for the ticker.
            int rightW = font.width(right);
            g.drawString(font, right, LIST_X + LIST_W - 2 - rightW, ry + 2, color, false);
            // The ticker gets whatever width is left of the row.
            fit.draw(g, font, ticker, LIST_X + 2, ry + 2, LIST_W - 10 - rightW,
                    r.status() == 0 ? WHITE : GREY);
        }
        // Scroll thumb when the list is longer than the visible rows.
        if (rows.size() > ROWS) {
            // The thumb is the track height times the visible share of the list, at least 8 px.
            // With 34 companies it is 204 * 17 / 34 = 102 px.
            int total = rows.size(), barH = Math.max(8, ROW_H * ROWS * ROWS / total);
            // The thumb moves through the free track in proportion to scroll. At scroll 17 of 34
            // companies it starts at 32 + 102, touching the bottom.
            int barY = LIST_Y + (ROW_H * ROWS - barH) * scroll / Math.max(1, total - ROWS);
            g.fill(LIST_X + LIST_W - 2, barY, LIST_X + LIST_W, barY + barH, GREY);
        }
    }

    // ── company panel ─────────────────────────────────────────────────────────

    private void renderPanel(GuiGraphics g, Payloads.MarketPayload m) {
        Payloads.Row r = row(selected);
        // If the selection is not in the current rows, the whole panel is left blank.
        if (r == null) return;
        int x = PANEL_X;

        // Top line: the name on the left takes only the space the sector tag does not, and the tag shrinks too.
        Component name = Component.translatable("tycoonexchange.company." + r.id());
        Component ticker = Component.translatable("tycoonexchange.ticker." + r.id());
        Component sector = Component.translatable("tycoonexchange.sector." + sectorOf(r.id()));
        // The sector is right-aligned in at most 77 px, and the value returned is used as its left
        // edge so the name can stop 6 px before it.
        int sectorLeft = fit.drawRight(g, font, sector, x + PANEL_W, LIST_Y - 10, 77, 0x606060);
        fit.draw(g, font, Component.empty().append(name).append(" (").append(ticker).append(")"),
                x, LIST_Y - 10, sectorLeft - 6 - x, TEXT);

        // Unlisted companies show the reason in up to two wrapped lines where the price would go.
        // The chart and order form are still drawn, but the estimates inside renderOrder need
        // status 0.
        if (r.status() != 0) {
            Component why = r.status() == 1
                    ? Component.translatable("tycoonexchange.broker.ipo",
                            CalendarAPI.formatShort(LocalDate.ofEpochDay(r.firstDay())))
                    : Component.translatable("tycoonexchange.broker.bankrupt");
            List<FormattedCharSequence> lines = font.split(why, PANEL_W);
            for (int i = 0; i < Math.min(2, lines.size()); i++)
                g.drawString(font, lines.get(i), x, LIST_Y + 2 + i * 10, BAD_DARK, false);
            renderChart(g, r);
            renderOrder(g, m, r);
            return;
        }

        double change = r.prev() > 0 ? (double) r.price() / r.prev() - 1 : 0;
        String price = money(r.price());
        String pct = percent(change);
        g.drawString(font, price, x, LIST_Y + 2, TEXT, false);
        // The percentage starts 6 px after the price.
        int pctX = x + font.width(price) + 6;
        g.drawString(font, pct, pctX, LIST_Y + 2, change >= 0 ? GOOD_DARK : BAD_DARK, false);

        // Dividend yield and average volume, beside the price when there is room, otherwise on the next line.
        Component info = Component.translatable("tycoonexchange.broker.info",
                String.format(Locale.ROOT, "%.2f %%", r.yieldRate() * 100), compact(r.avgVolume()));
        int infoW = font.width(info);
        int impactRight = x + PANEL_W; // right limit for the impact line
        // When the info text fits right-aligned on the price line it goes there. Otherwise it
        // drops to the second line, and the impact text must end 8 px before it.
        if (pctX + font.width(pct) + 8 + infoW <= x + PANEL_W)
            g.drawString(font, info, x + PANEL_W - infoW, LIST_Y + 2, 0x606060, false);
        else impactRight = fit.drawRight(g, font, info, x + PANEL_W, LIST_Y + 12, PANEL_W, 0x606060) - 8;

        // Anything under 0.0005 in log terms is treated as no impact. expm1 turns a log return of
        // 0.01 into +1.01 %.
        if (Math.abs(r.impact()) > 0.0005f) {
            // The impact arrives as a log return and is shown as a percentage.
            fit.draw(g, font, Component.translatable("tycoonexchange.broker.impact",
                    percent(Math.expm1(r.impact()))), x, LIST_Y + 12, impactRight - x, 0x8A6D00);
        }

        renderChart(g, r);
        renderOrder(g, m, r);
    }

    private static String sectorOf(String id) {
        // An id unknown to Companies falls back to the "other" sector key.
        return Companies.get(id) == null ? "other" : Companies.get(id).sector();
    }

    /**
     * 1,234,567 gives "1.2M", 12,345 gives "12k" and 999 gives "999".
     */
    static String compact(double v) {
        if (v >= 1_000_000_000) return String.format(Locale.ROOT, "%.1fB", v / 1_000_000_000);
        if (v >= 1_000_000) return String.format(Locale.ROOT, "%.1fM", v / 1_000_000);
        if (v >= 1_000) return String.format(Locale.ROOT, "%.0fk", v / 1_000);
        return String.format(Locale.ROOT, "%.0f", v);
    }

    private static String shortDate(int epochDay) {
        LocalDate d = LocalDate.ofEpochDay(epochDay);
        String month = Component.translatable("tycooncalendar.month." + d.getMonthValue()).getString();
        // Month names longer than four characters are cut to three; four-character names stay
        // whole.
        if (month.length() > 4) month = month.substring(0, 3); // abbreviate long month names
        return Component.translatable("tycooncalendar.date.short", d.getDayOfMonth(), month, d.getYear()).getString();
    }

    private void renderChart(GuiGraphics g, Payloads.Row r) {
        Payloads.ChartPayload c = ClientExchange.chart;
        // The plot area is inset 2 px on each side and leaves 10 px above for the high label and
        // 10 px below for the low and dates, giving 44 px of height.
        int x0 = PANEL_X + 2, y0 = CHART_Y + 10, w = PANEL_W - 4, h = CHART_H - 20;
        fit.draw(g, font, Component.translatable("tycoonexchange.broker.chart_adjusted"),
                PANEL_X, CHART_Y - 12, PANEL_W - 108, 0x606060);

        // Nothing is plotted until the chart matches the shown company and has at least two
        // points, which the (n - 1) divisors below require.
        if (c == null || !c.company().equals(r.id()) || c.days().length < 2) return;

        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (float v : c.cents()) { min = Math.min(min, v); max = Math.max(max, v); }
        // A flat series gets an artificial span of 1, so every point lands on the bottom row
        // instead of dividing by zero.
        if (max <= min) max = min + 1;
        int n = c.days().length;
        int prevY = -1;
        // Green when the last point is not below the first, red otherwise.
        int color = c.cents()[n - 1] >= c.cents()[0] ? GOOD : BAD;
        for (int i = 0; i < n; i++) {
            // The first point maps to x0 and the last to x0 + w - 1. With w = 228 and n = 5, point
            // 1 is at x0 + round(56.75) = x0 + 57.
            int px = x0 + (int) Math.round((double) i * (w - 1) / (n - 1));
            // The minimum maps to the bottom row, y0 + h - 1, and the maximum to y0.
            int py = y0 + h - 1 - Math.round((c.cents()[i] - min) * (h - 1) / (max - min));
            // Vertical line to the previous point ties vertical price moves together so the curve reads.
            if (prevY < 0) prevY = py;
            int top = Math.min(prevY, py), bottom = Math.max(prevY, py);
            int prevX = i == 0 ? px : x0 + (int) Math.round((double) (i - 1) * (w - 1) / (n - 1));
            // A horizontal run at the new height from just right of the previous x to this x,
            // followed by a vertical run at this x, draws the curve as steps.
            g.fill(prevX + (i == 0 ? 0 : 1), py, px + 1, py + 1, color);
            g.fill(px, top, px + 1, bottom + 1, color);
            prevY = py;
        }

        // The high label sits 9 px above the plot, and the low label just below it.
        g.drawString(font, money(max), x0 + 1, y0 - 9, GREY, false);
        // Low price below the chart; the date range shares that line when there is room for it.
        String low = money(min);
        g.drawString(font, low, x0 + 1, y0 + h + 1, GREY, false);
        // The date text must end 8 px clear of the low label.
        int room = w - 2 - font.width(low) - 8;
        String from = CalendarAPI.formatShort(LocalDate.ofEpochDay(c.days()[0])).getString();
        String to = CalendarAPI.formatShort(LocalDate.ofEpochDay(c.days()[n - 1])).getString();
        // Full dates are tried first, then the shorter day-month-year form.
        if (font.width(from + " - " + to) > room) { from = shortDate(c.days()[0]); to = shortDate(c.days()[n - 1]); }
        // If even the short pair is too wide, only the end date is shown.
        String dates = font.width(from + " - " + to) <= room ? from + " - " + to : to;
        g.drawString(font, dates, x0 + w - font.width(dates) - 2, y0 + h + 1, GREY, false);
    }

    private void renderOrder(GuiGraphics g, Payloads.MarketPayload m, Payloads.Row r) {
        int x = PANEL_X;
        // The quantity edit and its x10/:10/leverage buttons sit in this strip in init().
        g.drawString(font, Component.translatable("tycoonexchange.broker.shares"), x, ORDER_Y, TEXT, false);

        // Estimates: average buy and sell price per share, commission, and own cash needed for a buy.
        long q = shares();
        // Estimates appear only for a listed company and a positive quantity.
        if (r.status() == 0 && q > 0) {
            double k = m.params().impact();
            // The order's size relative to average volume, scaled by the server's impact
            // parameter; a volume below 1 counts as 1.
            double xImp = k * q / Math.max(1.0, r.avgVolume());
            double base = r.price();
            // (e^x - 1) / x and (1 - e^-x) / x are the average price factors for a buy and a sell.
            // With x = 0.1 they are about 1.0517 and 0.9516. Below 1e-9 their limit of 1 is used,
            // avoiding 0 / 0.
            double up = xImp < 1e-9 ? 1 : Math.expm1(xImp) / xImp, down = xImp < 1e-9 ? 1 : -Math.expm1(-xImp) / xImp;
            double buyValue = base * q * up, sellValue = base * q * down;
            // Commission is the rate times the buy value, but at least the minimum, and the same
            // fee is shown for both directions.
            long fee = Math.max(m.params().minCommission(), Math.round(buyValue * m.params().commissionRate()));
            // Own cash is the leveraged share of the buy value, rounded up, plus the fee. A buy
            // value of 10,000 at leverage 5 needs 2,000 plus the fee.
            double own = Math.ceil(buyValue / leverage) + fee;

            Component prices = TextFit.pick(font, PANEL_W, c -> Component.translatable(
                    "tycoonexchange.broker.estimate_prices",
                    TextFit.money(buyValue / q, c), TextFit.money(sellValue / q, c)));
            Component cost = TextFit.pick(font, PANEL_W, c -> Component.translatable(
                    "tycoonexchange.broker.estimate_cost",
                    TextFit.money(fee, c), TextFit.money(own, c)));
            // These two lines sit between the edit box, which ends at ORDER_Y + 24, and the order
            // buttons at ORDER_Y + 48.
            fit.draw(g, font, prices, x, ORDER_Y + 27, PANEL_W, TEXT);
            fit.draw(g, font, cost, x, ORDER_Y + 37, PANEL_W, TEXT);

            if (q > r.maxShares()) {
                Component tooLarge = Component.translatable("tycoonexchange.broker.too_large",
                        compact(r.maxShares()));
                // The warning is right-aligned on the shares label line, clear of the label
                // itself.
                fit.drawRight(g, font, tooLarge, x + PANEL_W, ORDER_Y, 172, BAD_DARK);
            }
        }

        // Our positions in this company, one line each, with the full figures in a tooltip.
        int line = ORDER_Y + 67;
        for (int side = 0; side <= 1; side++) {
            Payloads.PosRow p = position(r.id(), side);
            if (p == null) continue;
            // Profit or loss is equity at the current price less the amount invested.
            double eq = equity(p, r.price());
            double pl = eq - p.invested();
            String key = "tycoonexchange.broker.position." + (side == 0 ? "long" : "short");
            String shares = String.format(Locale.ROOT, "%,d", p.shares());
            // The compact variant shortens the share count as well as the amounts.
            Component text = TextFit.pick(font, PANEL_W, c -> Component.translatable(key + ".line",
                    c ? compact(p.shares()) : shares,
                    TextFit.money(eq, c), TextFit.money(pl, c)));
            // The width that was actually drawn is kept so the tooltip area covers only the
            // visible text.
            int drawn = fit.draw(g, font, text, x, line, PANEL_W,
                    pl >= 0 ? GOOD_DARK : BAD_DARK);
            fit.tip(x, line, drawn, Component.translatable(key, shares,
                    money(p.shares() * r.price()), money(eq), money(pl)));
            line += 10;
        }
    }

    // ── depot ────────────────────────────────────────────────────────────────

    private void renderDepot(GuiGraphics g, Payloads.MarketPayload m, int mx, int my) {
        String[] heads = {"ticker", "side", "shares", "price", "value", "equity", "margin", "pl"};
        // Every column is as wide as its widest entry. If the table is wider than the window with full amounts,
        // all amounts switch to the compact form together.
        boolean[] rightAligned = {false, false, true, true, true, true, true, true};
        List<Payloads.PosRow> list = positions();
        // Full amounts are tried first; the compact table is built only when the full one cannot
        // fit.
        String[][] cells = depotCells(list, false);
        int[] widths = columnWidths(heads, cells);
        // 384 px inside the 8 px margins on each side.
        int inner = W - 16;
        if (sum(widths) + DEPOT_GAP * (heads.length - 1) > inner) {
            cells = depotCells(list, true);
            widths = columnWidths(heads, cells);
        }
        // A little more room than the text needs when there is some; never less than a sliver between columns.
        int gap = Math.max(2, Math.min(24, (inner - sum(widths)) / (heads.length - 1)));
        int[] cols = new int[heads.length];
        // The row fills start at 6, and the text is inset 2 px more.
        int cx = 6 + 2;
        for (int i = 0; i < heads.length; i++) { cols[i] = cx; cx += widths[i] + gap; }

        for (int i = 0; i < heads.length; i++) {
            Component h = Component.translatable("tycoonexchange.broker.col." + heads[i]);
            // Numeric headers are right-aligned over their columns to match the cells.
            int hx = rightAligned[i] ? cols[i] + widths[i] - font.width(h) : cols[i];
            g.drawString(font, h, hx, DEPOT_Y - 12, TEXT, false);
        }

        if (list.isEmpty())
            fit.draw(g, font, Component.translatable("tycoonexchange.broker.empty"), 10, DEPOT_Y + 4, 380, WHITE);

        // The total covers every position, not just the visible rows; a position whose company has
        // no row adds 0.
        double totalEquity = 0;
        for (Payloads.PosRow p : list) {
            Payloads.Row r = row(p.company());
            totalEquity += r == null ? 0 : equity(p, r.price());
        }

        for (int i = 0; i < DEPOT_ROWS && depotScroll + i < list.size(); i++) {
            int idx = depotScroll + i;
            Payloads.PosRow p = list.get(idx);
            Payloads.Row r = row(p.company());
            double price = r == null ? 0 : r.price();
            int ry = DEPOT_Y + i * ROW_H;
            boolean hover = mx >= 6 && mx < W - 6 && my >= ry && my < ry + ROW_H;
            g.fill(6, ry, W - 6, ry + ROW_H, idx == depotSelected ? LIST_SEL : hover ? LIST_HOVER
                    : i % 2 == 0 ? LIST_BG : LIST_ALT);

            double value = p.shares() * price;
            double eq = equity(p, price);
            // Margin ratio is equity over market value, with no value counting as 100%.
            double ratio = value > 0 ? eq / value : 1;
            double pl = eq - p.invested();
            // Red below the margin-call ratio, amber below twice it, green otherwise. With a
            // margin call at 0.25, a ratio of 0.3 is amber and 0.6 is green.
            int marginColor = ratio < m.params().marginCall() ? BAD
                    : ratio < m.params().marginCall() * 2 ? WARN : GOOD;
            // Only the margin and profit or loss columns are coloured; the rest are white.
            int[] colors = {WHITE, WHITE, WHITE, WHITE, WHITE, WHITE, marginColor, pl >= 0 ? GOOD : BAD};

            for (int c = 0; c < heads.length; c++) {
                // Cells were built in list order, so idx addresses the same position in cells as
                // in list.
                String cell = cells[idx][c];
                int tx = rightAligned[c] ? cols[c] + widths[c] - font.width(cell) : cols[c];
                g.drawString(font, cell, tx, ry + 2, colors[c], false);
            }
        }

        int totalsY = DEPOT_Y + ROW_H * DEPOT_ROWS + 4;
        // An effectively final copy, so the lambda below can capture it.
        double eqTotal = totalEquity;
        // Totals on two lines: equity, realized and turnover, then dividends and interest.
        Component value = TextFit.pick(font, W - 12, c -> Component.translatable("tycoonexchange.broker.totals_value",
                TextFit.money(eqTotal, c), TextFit.money(m.realized(), c), TextFit.money(m.turnover(), c)));
        Component income = TextFit.pick(font, W - 12, c -> Component.translatable("tycoonexchange.broker.totals_income",
                TextFit.money(m.dividends(), c), TextFit.money(m.interest(), c)));
        fit.draw(g, font, value, 6, totalsY, W - 12, TEXT);
        fit.draw(g, font, income, 6, totalsY + 10, W - 12, TEXT);
        // Hint beside the buttons: a long without a loan has no margin to top up; with nothing selected, how to select.
        Payloads.PosRow sel = selectedPosition();
        // 256 lies just right of the close button, which ends at 6 + 124 + 120 = 250.
        int hintX = 256;
        // totalsY + 34 puts the hint at 226, level with the buttons that start at H - 24 = 222.
        if (sel != null && sel.side() == 0 && sel.loan() == 0)
            fit.draw(g, font, Component.translatable("tycoonexchange.broker.no_loan"), hintX,
                    totalsY + 34, W - 6 - hintX, 0x606060);
        else if (sel == null)
            fit.draw(g, font, Component.translatable("tycoonexchange.broker.depot_hint"), hintX,
                    totalsY + 34, W - 6 - hintX, 0x606060);
    }

    /** Depot cell texts per position; {@code compact} uses the compact money form for every amount. */
    private String[][] depotCells(List<Payloads.PosRow> list, boolean compact) {
        // Uses the same price, equity and margin formulas as renderDepot, with a price of 0 when
        // the company has no row.
        String[][] cells = new String[list.size()][];
        for (int i = 0; i < list.size(); i++) {
            Payloads.PosRow p = list.get(i);
            Payloads.Row r = row(p.company());
            double price = r == null ? 0 : r.price();
            double value = p.shares() * price;
            double eq = equity(p, price);
            double ratio = value > 0 ? eq / value : 1;
            // A long without a loan shows "-" for margin, since it has nothing to call.
            cells[i] = new String[]{
                    Component.translatable("tycoonexchange.ticker." + p.company()).getString(),
                    Component.translatable("tycoonexchange.side." + (p.side() == 0 ? "long" : "short")).getString(),
                    compact(p.shares()),
                    TextFit.money(price, compact),
                    TextFit.money(value, compact),
                    TextFit.money(eq, compact),
                    p.side() == 0 && p.loan() == 0 ? "-" : String.format(Locale.ROOT, "%.0f%%", ratio * 100),
                    TextFit.money(eq - p.invested(), compact)};
        }
        return cells;
    }

    /** Widest entry per column, so the table sizes itself to its actual contents. */
    private int[] columnWidths(String[] heads, String[][] cells) {
        int[] w = new int[heads.length];
        for (int i = 0; i < heads.length; i++) {
            // Each column starts at its header's width, so an empty depot still sizes its columns
            // to the headers.
            w[i] = font.width(Component.translatable("tycoonexchange.broker.col." + heads[i]));
            for (String[] row : cells) w[i] = Math.max(w[i], font.width(row[i]));
        }
        return w;
    }

    private static int sum(int[] values) {
        // Plain int total of the column widths, compared against the 384 px inner width.
        int s = 0;
        for (int v : values) s += v;
        return s;
    }

}
