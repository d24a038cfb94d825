/*
 * Defines the terminal app's shared Compose look: a colour palette and two corner shapes, then
 * composables built only from them. NavyHeader and SectionCard both take a tight flag that shrinks
 * their padding and type, and both take trailing and content slots that they place inside
 * themselves. BottomNav makes one equal-width column per NavTab entry and draws each icon on a
 * Canvas through NavIcon and the roundRect helper, so the tab set comes entirely from that enum.
 * None of these composables hold state; selection and enabled flags come from callers, and
 * disabled controls fall back to Muted text.
 */
package services.aida.terminal

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// === brand palette =============================================================

/** Brand blue — primary actions, active nav, selected chips. */
val AidaBlue = Color(0xFF016FD0)

/** Deeper brand blue. */
val AidaBlueDark = Color(0xFF0158A8)

/** Deep navy — header band. */
val Navy = Color(0xFF00175A)

/** Mid navy. */
val NavyMid = Color(0xFF0B2A78)

/** Page background (slightly cool off-white). */
val PageGrey = Color(0xFFF7F8F9)

/** Body text. */
val Ink = Color(0xFF0B1B3F)

/** Secondary / label text. */
val Muted = Color(0xFF5B6880)

/** Hairline borders and dividers. */
val Line = Color(0xFFE3E7EE)

/** White card surface. */
val CardWhite = Color(0xFFFFFFFF)

/** Soft tint used behind unselected chips. */
val SoftBlue = Color(0xFFEAF2FC)

/** Error red. */
val Danger = Color(0xFFB42318)

/** Muted light blue used for text sitting on Navy headers. */
val OnNavyMuted = Color(0xFFB9C6E6)

// Shared corner radii.
val CardShape = RoundedCornerShape(16.dp)
/**
 * ButtonShape is shared by PrimaryButton and SecondaryButton, and CardShape is used by SectionCard
 * for both its shadow and its background, so the shadow follows the same rounded outline as the
 * card.
 */
val ButtonShape = RoundedCornerShape(12.dp)

/**
 * The brand logo from res/drawable/aida_logo, clipped to rounded corners.
 */
@Composable
fun AidaLogo(size: Dp = 36.dp, modifier: Modifier = Modifier) {
    // The corner radius scales with size as size / 8, so the default 36dp gives 4.5dp corners and
    // the header's 34dp gives 4.25dp.
    Image(
        painter = painterResource(R.drawable.aida_logo),
        contentDescription = "Examplo",
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(size / 8)),
    )
}

// === navy header ===============================================================

/**
 * Navy page header — the dark band every screen opens with. Holds the logo +
 * title/subtitle row, an optional eyebrow label, the big headline line and a
 * caption. Extra content ([content]) is laid out below, still inside the band.
 */
@Composable
fun NavyHeader(
    title: String,
    subtitle: String = "",
    eyebrow: String = "",
    big: String = "",
    caption: String = "",
    trailing: @Composable () -> Unit = {},
    tight: Boolean = false,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // statusBarsPadding comes before the fixed padding, so the navy fill runs up behind the status
    // bar while the content starts below it. The content then gets 20dp at each side, and tight
    // changes top/bottom from 14/22dp to 10/14dp.
    Column(
        Modifier
            .fillMaxWidth()
            .background(Navy)
            .statusBarsPadding()
            .padding(
                start = 20.dp,
                top = if (tight) 10.dp else 14.dp,
                end = 20.dp,
                bottom = if (tight) 14.dp else 22.dp,
            )
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AidaLogo(34.dp)
            // weight(1f) gives the text column all width left after the logo, which pushes
            // trailing to the far end; a long title is cut to one line instead of wrapping.
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(
                    text = title,
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
                // A blank subtitle adds no Text at all, so the title sits alone, centred against
                // the logo.
                if (subtitle.isNotBlank()) {
                    Text(text = subtitle, color = OnNavyMuted, fontSize = 13.sp, maxLines = 1)
                }
            }
            trailing()
        }

        // The eyebrow gates the whole headline block: big and caption appear only when eyebrow is
        // non-blank, and big is still drawn (possibly empty) whenever the eyebrow is shown.
        if (eyebrow.isNotBlank()) {
            Text(
                text = eyebrow,
                color = OnNavyMuted,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = if (tight) 12.dp else 22.dp),
            )
            // A slight negative letter spacing tightens the large figure; tight drops it from 40sp
            // to 32sp.
            Text(
                text = big,
                color = Color.White,
                fontSize = if (tight) 32.sp else 40.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-0.5).sp,
                modifier = Modifier.padding(top = 2.dp),
            )
            if (caption.isNotBlank()) {
                Text(
                    text = caption,
                    color = OnNavyMuted,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }

        // Caller content goes last inside the same Column, so it keeps the navy fill and the
        // header's padding.
        content()
    }
}

// === cards & buttons ===========================================================

/**
 * White section card with the app's standard 16dp radius and soft shadow.
 * Optional [title] renders as a small semibold header; [trailing] sits at its end.
 */
@Composable
fun SectionCard(
    modifier: Modifier = Modifier,
    title: String = "",
    trailing: @Composable () -> Unit = {},
    tight: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The caller's modifier comes first, so any size or outer padding it sets lies outside the
    // shadow. The shadow and the background use the same CardShape, and the inner padding comes
    // last so it sits inside the white surface. spacedBy puts the gap between the title row and
    // each content child.
    Column(
        modifier
            .shadow(6.dp, CardShape, ambientColor = Color(0x1400175A), spotColor = Color(0x2600175A))
            .background(CardWhite, CardShape)
            .padding(if (tight) 14.dp else 16.dp),
        verticalArrangement = Arrangement.spacedBy(if (tight) 8.dp else 10.dp),
    ) {
        // trailing lives inside this row, so it is shown only when a non-blank title is given.
        if (title.isNotBlank()) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = title,
                    color = Ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                trailing()
            }
        }
        content()
    }
}

/** Brand-blue primary action button. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    height: Dp = 56.dp,
) {
    // The button always fills the width left to it after the caller's modifier and uses a fixed
    // height (56dp by default). When disabled, the blue fill gives way to a grey container with
    // Muted text.
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = ButtonShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = AidaBlue,
            contentColor = Color.White,
            disabledContainerColor = Color(0xFFDCE3EE),
            disabledContentColor = Muted,
        ),
        modifier = modifier
            .fillMaxWidth()
            .height(height),
    ) {
        Text(text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Outlined secondary action button. */
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    height: Dp = 52.dp,
) {
    // The border is passed separately from outlinedButtonColors, so its colour is switched here by
    // hand: brand blue when enabled, Line when disabled. The default 52dp height is a little
    // shorter than PrimaryButton's 56dp.
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        shape = ButtonShape,
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = AidaBlue,
            disabledContentColor = Muted,
        ),
        border = BorderStroke(1.5.dp, if (enabled) AidaBlue else Line),
        modifier = modifier
            .fillMaxWidth()
            .height(height),
    ) {
        Text(text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Quiet text-only action. */
@Composable
fun QuietButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = AidaBlue,
    enabled: Boolean = true,
) {
    TextButton(onClick = onClick, enabled = enabled, modifier = modifier) {
        // The colour is chosen here rather than through button colours, so a custom color still
        // turns Muted when disabled.
        Text(text, color = if (enabled) color else Muted, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Inline tappable text control with a 32dp minimum height and horizontal
 * padding around its label.
 */
@Composable
fun LinkText(
    text: String,
    onClick: () -> Unit,
    color: Color = AidaBlue,
    enabled: Boolean = true,
) {
    // clip comes before clickable, so the press ripple stays inside the 8dp rounded shape.
    // heightIn and padding come after clickable, so the 32dp minimum height and the side padding
    // are part of the tappable area. No modifier is accepted, so callers can't resize it.
    Box(
        Modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .heightIn(min = 32.dp)
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (enabled) color else Muted,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** Small selectable chip. */
@Composable
fun ChoicePill(label: String, selected: Boolean, onClick: () -> Unit) {
    // RoundedCornerShape(50) is 50 percent, which rounds the ends fully into a pill. Padding comes
    // after clickable, so the whole pill is tappable. There is no enabled flag, so a chip always
    // responds to taps.
    Box(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) AidaBlue else SoftBlue)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        Text(
            text = label,
            color = if (selected) Color.White else AidaBlue,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// === bottom nav ================================================================

/**
 * Bottom navigation bar — white, hairline border on top, brand-blue when
 * active. Icons are drawn in Canvas so they need no extra icon asset.
 */
@Composable
fun BottomNav(active: NavTab?, onSelect: (NavTab) -> Unit) {
    // The white Column background spans the whole bar, including the area behind the system
    // navigation bar. Only the inner Row takes navigationBarsPadding, so the tabs sit above that
    // bar. The top divider is a 1dp Box rather than a border modifier.
    Column(
        Modifier
            .fillMaxWidth()
            .background(CardWhite)
    ) {
        Box(Modifier.fillMaxWidth().height(1.dp).background(Line))
        Row(
            Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Tabs appear in the enum's declaration order and each gets weight(1f), so they share
            // the width equally. A null active leaves every tab Muted.
            NavTab.entries.forEach { tab ->
                val isActive = tab == active
                val tint = if (isActive) AidaBlue else Muted
                // clip before clickable keeps the ripple inside a 12dp rounded shape around the
                // icon and label.
                Column(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { onSelect(tab) }
                        .padding(vertical = 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    NavIcon(tab, tint)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = tab.label,
                        color = tint,
                        fontSize = 12.sp,
                        fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

/** Canvas-drawn icon for a bottom-nav tab. */
@Composable
private fun NavIcon(tab: NavTab, tint: Color) {
    // The canvas is 24dp square, so width equals height, and every coordinate is a fraction of w
    // used for both x and y. The stroke is 8% of w; for example, at 2x density w is 48px and the
    // stroke is 3.84px.
    Canvas(Modifier.size(24.dp)) {
        val w = size.width
        val strokeWidth = w * 0.08f
        val stroke = Stroke(width = strokeWidth, cap = StrokeCap.Round)
        when (tab) {
            NavTab.Charge -> {
                // Charge: card with a stripe and a short text line.
                val cardTop = w * 0.22f
                // The card starts at x = 0.08w (strokeWidth) and is 0.84w wide, so its right edge
                // is at 0.92w, where the stripe ends. Vertically it spans 0.22w to 0.78w, with
                // 0.1w corner radius.
                roundRect(tint, Offset(strokeWidth, cardTop), Size(w * 0.84f, w * 0.56f), w * 0.1f, stroke)
                val stripeY = w * 0.40f
                drawLine(
                    color = tint,
                    start = Offset(strokeWidth, stripeY),
                    end = Offset(w * 0.92f, stripeY),
                    strokeWidth = strokeWidth,
                )
                // The short text line reuses cardTop (0.22w) as its x start and runs to 0.42w at y
                // = 0.62w, inside the card below the stripe.
                val lineY = w * 0.62f
                drawLine(
                    color = tint,
                    start = Offset(cardTop, lineY),
                    end = Offset(w * 0.42f, lineY),
                    strokeWidth = strokeWidth,
                    cap = StrokeCap.Round,
                )
            }
            NavTab.Sales -> {
                // Sales: receipt with three text lines.
                roundRect(tint, Offset(w * 0.20f, strokeWidth), Size(w * 0.60f, w * 0.84f), strokeWidth, stroke)
                // The receipt spans x 0.20w–0.80w and y 0.08w–0.92w. Its three lines run from
                // 0.34w to 0.66w, centred in it, and use a 0.07w stroke, a little thinner than the
                // outline.
                for (barY in floatArrayOf(0.32f, 0.50f, 0.68f)) {
                    drawLine(
                        color = tint,
                        start = Offset(w * 0.34f, w * barY),
                        end = Offset(w * 0.66f, w * barY),
                        strokeWidth = w * 0.07f,
                        cap = StrokeCap.Round,
                    )
                }
            }
            NavTab.Products -> {
                // 2×2 grid — Product Management.
                val sq = w * 0.34f
                // Each square is 0.34w, so the offsets 0.10 and 0.56 give spans 0.10–0.44 and
                // 0.56–0.90. That leaves a 0.12w gap between squares and equal 0.10w margins on
                // both sides.
                for ((gx, gy) in listOf(0.10f to 0.10f, 0.56f to 0.10f, 0.10f to 0.56f, 0.56f to 0.56f)) {
                    roundRect(tint, Offset(gx * w, gy * w), Size(sq, sq), strokeWidth, stroke)
                }
            }
            NavTab.Account -> {
                // Account: head + shoulders.
                drawCircle(
                    color = tint,
                    radius = w * 0.18f,
                    center = Offset(w * 0.5f, w * 0.34f),
                    style = stroke,
                )
                // The arc's box spans y 0.60w to 1.20w, below the canvas edge, but only the upper
                // part is stroked. Compose measures angles clockwise from 3 o'clock, so 200° to
                // 340° is symmetric about 270° (straight up). At 200° the point is near (0.16w,
                // 0.80w), so every drawn point stays inside the canvas, below the head, whose
                // circle spans y 0.16w to 0.52w.
                drawArc(
                    color = tint,
                    startAngle = 200f,
                    sweepAngle = 140f,
                    useCenter = false,
                    topLeft = Offset(w * 0.14f, w * 0.60f),
                    size = Size(w * 0.72f, w * 0.60f),
                    style = stroke,
                )
            }
        }
    }
}

/** Outlined rounded rectangle with equal corner radii. */
private fun DrawScope.roundRect(color: Color, topLeft: Offset, size: Size, radius: Float, style: Stroke) {
    // Passing one radius for both axes gives circular corners; the Stroke style draws only the
    // outline.
    drawRoundRect(
        color = color,
        topLeft = topLeft,
        size = size,
        cornerRadius = CornerRadius(radius, radius),
        style = style,
    )
}

// === shared atoms ==============================================================

/** A label/value row. */
@Composable
fun InfoRow(label: String, value: String, valueColor: Color = Ink) {
    // The weighted label takes the leftover width and pushes the value to the right edge at its
    // natural width, so a long value squeezes the label instead.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = label,
            color = Muted,
            fontSize = 14.sp,
            modifier = Modifier.weight(1f),
        )
        Text(
            text = value,
            color = valueColor,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/** A thin full-width rule. */
@Composable
fun Hairline() {
    // This is the same 1dp Line-coloured rule that BottomNav uses as its top divider.
    Box(Modifier.fillMaxWidth().height(1.dp).background(Line))
}

/** Fixed-size spacer. */
@Composable
fun Gap(width: Dp = 0.dp, height: Dp = 0.dp) {
    // Both sizes default to zero, so Gap(height = 8.dp) adds only vertical space and Gap(width =
    // 8.dp) only horizontal space.
    Spacer(Modifier.width(width).height(height))
}
