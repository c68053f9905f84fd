/*
 * Draws a small line chart of per-second byte samples with Vico. The sample list is loaded into a
 * remembered model producer by an effect keyed on that list, so the chart host redraws whenever a
 * new list arrives. The line and the area under it use the theme's primary color. The start axis
 * labels its ticks through formatAxisSpeed, which scales values by steps of 1024 into B, K, M or
 * G. compact then rounds M and G values to one decimal and drops a trailing ".0".
 */
package com.ixsanex.app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.patrykandpatrick.vico.compose.cartesian.CartesianChartHost
import com.patrykandpatrick.vico.compose.cartesian.rememberCartesianChart
import com.patrykandpatrick.vico.compose.cartesian.rememberVicoScrollState
import com.patrykandpatrick.vico.compose.cartesian.rememberVicoZoomState
import com.patrykandpatrick.vico.compose.cartesian.axis.rememberStart
import com.patrykandpatrick.vico.compose.cartesian.layer.rememberLine
import com.patrykandpatrick.vico.compose.cartesian.layer.rememberLineCartesianLayer
import com.patrykandpatrick.vico.compose.common.ProvideVicoTheme
import com.patrykandpatrick.vico.compose.common.fill
import com.patrykandpatrick.vico.compose.m3.common.rememberM3VicoTheme
import com.patrykandpatrick.vico.core.cartesian.data.CartesianChartModelProducer
import com.patrykandpatrick.vico.core.cartesian.axis.VerticalAxis
import com.patrykandpatrick.vico.core.cartesian.data.CartesianValueFormatter
import com.patrykandpatrick.vico.core.cartesian.data.lineSeries
import com.patrykandpatrick.vico.core.cartesian.layer.LineCartesianLayer
import com.patrykandpatrick.vico.core.common.data.ExtraStore
import java.text.DecimalFormat

/**
 * 速度走势图：少于两个采样点时不绘制；不可滚动、不可缩放。
 */
@Composable
fun SpeedChart(
    samples: List<Long>,
    modifier: Modifier = Modifier,
) {
    if (samples.size < 2) return

    // Remembered so the host keeps the same producer across recompositions; a fresh producer would
    // lose the series loaded by the effect below.
    val modelProducer = remember { CartesianChartModelProducer() }

    // 数据变化时重新喂给 producer。
    LaunchedEffect(samples) {
        // The transaction is a suspend call, so it runs in the effect's coroutine. It replaces the
        // series with the whole current list, and the effect restarts whenever a list that is not
        // equal to the previous one is passed.
        modelProducer.runTransaction {
            lineSeries { series(samples) }
        }
    }

    val primary = MaterialTheme.colorScheme.primary

    // M3 Vico 主题：图表与坐标轴在其中创建，取它的颜色
    ProvideVicoTheme(
        rememberM3VicoTheme(
            lineColor = primary,
            textColor = MaterialTheme.colorScheme.onSurfaceVariant,
        ),
    ) {
        val lineFill = LineCartesianLayer.LineFill.single(fill(primary))
        // The second argument returns 0 for any ExtraStore, so the translucent area is filled
        // relative to y = 0.
        val areaFill = LineCartesianLayer.AreaFill.single(
            fill(primary.copy(alpha = 0.18f)),
            remember { { _: ExtraStore -> 0f } },
        )
        val line = LineCartesianLayer.rememberLine(
            fill = lineFill,
            areaFill = areaFill,
        )

        val chart = rememberCartesianChart(
            rememberLineCartesianLayer(
                lineProvider = LineCartesianLayer.LineProvider.series(line),
            ),
            startAxis = VerticalAxis.rememberStart(
                valueFormatter = yAxisFormatter,
            ),
        )

        Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
            CartesianChartHost(
                chart = chart,
                modelProducer = modelProducer,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(CHART_HEIGHT),
                scrollState = rememberVicoScrollState(scrollEnabled = false),
                zoomState = rememberVicoZoomState(zoomEnabled = false),
            )
        }
    }
}

private val CHART_HEIGHT: Dp = 48.dp

/**
 * Ignores the context and axis arguments and formats only the tick value.
 */
private val yAxisFormatter = CartesianValueFormatter { _, value, _ ->
    formatAxisSpeed(value)
}

/** Y 轴刻度紧凑单位：1024 进制，M/G 保留 1 位小数。 */
fun formatAxisSpeed(bytesPerSec: Double): String {
    // toLong drops the fraction, so 1023.9 becomes 1023 B, and a negative value becomes "0".
    val bps = bytesPerSec.toLong()
    if (bps <= 0L) return "0"

    val k = 1024L
    val m = k * k
    val g = m * k

    return when {
        bps < k -> "${bps}B"
        // Integer division truncates, so 1536 gives "1K", not "1.5K".
        bps < m -> "${bps / k}K"
        // For example, 1572864 / 1024 / 1024 = 1.5, which gives "1.5M".
        bps < g -> compact(bps / k.toDouble() / k, "M")
        else -> compact(bps / k.toDouble() / k / k, "G")
    }
}

private fun compact(value: Double, suffix: String): String {
    // Rounds to one decimal, for example 1.25 × 10 = 12.5, which rounds to 13 and gives 1.3.
    val rounded = (Math.round(value * 10)) / 10.0
    // Whole values print without a decimal, so 2.0 gives "2M". Other values are formatted with the
    // default locale's decimal separator.
    return if (rounded == rounded.toLong().toDouble()) "${rounded.toLong()}$suffix"
    else DecimalFormat("0.0").format(rounded) + suffix
}
