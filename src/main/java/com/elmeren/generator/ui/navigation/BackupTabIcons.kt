/*
 * Holds two 24 by 24 vector icons, built from path strings when the object is first used. The
 * bottom navigation uses them for its backup tabs. Each property passes a name and a path string
 * to tabVector, which parses the string and wraps it in one black path with even-odd fill.
 */
package com.elmeren.generator.ui.navigation

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/** 本地备份 Tab 的矢量图标。 */
object BackupTabIcons {
    val sms: ImageVector =
        tabVector(
            "SmsArchive",
            "M5 3 H19 Q20 3 20 4 Q20 5 19 5 H5 Q4 5 4 4 Q4 3 5 3 Z " +
                "M3 7 H21 Q22 7 22 8 V19 Q22 21 20 21 H4 Q2 21 2 19 V8 Q2 7 3 7 Z " +
                "M4 9 V11.2 L11.2 15.6 Q12 16.1 12.8 15.6 L20 11.2 V9 L12 13.9 Z",
        )

    val calls: ImageVector =
        tabVector(
            "CallArchive",
            "M9 2 H17 L22 7 V20 Q22 22 20 22 H17.5 Q19 21 19 19.4 V17 H16 Q15.3 16.7 14.7 16 H19 V14.3 H13.2 Q12.8 13.8 12.5 13 H19 V11.3 H11 V4 H9 Q8 4 8 5 V6 H7 V4 Q7 2 9 2 Z " +
                "M16.5 4 V8 H20.3 Z " +
                "M3.2 7.5 H6.1 Q6.8 7.5 7 8.2 L7.6 11 Q7.7 11.5 7.3 11.9 L5.9 13.3 " +
                "Q7.3 16.1 10.3 17.5 L11.7 16.1 Q12.1 15.7 12.6 15.9 L15.3 16.5 Q16 16.7 16 17.4 V20.2 Q16 21 15.2 21 C8 20.9 2.1 15.1 2 8.4 Q2 7.5 3.2 7.5 Z",
        )

    private fun tabVector(name: String, pathData: String): ImageVector {
        // Parsing turns the whole string, including every subpath, into one list of nodes for a
        // single path.
        val path = PathParser().parsePathString(pathData).toNodes()
        // The viewport matches the default size, so one path unit equals one dp. Even-odd fill
        // draws a subpath that lies inside another as a cut-out.
        return ImageVector.Builder(
            name = name,
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        )
            .addPath(
                pathData = path,
                fill = SolidColor(Color.Black),
                pathFillType = PathFillType.EvenOdd,
            )
            .build()
    }
}
