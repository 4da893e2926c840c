/*
 * Shows a searchable list of cities from CityData and returns the chosen one to the previous
 * screen. Typing in the top-bar field updates searchQuery, which recomputes filteredCities, and
 * the LazyColumn renders that list. Tapping a row stores it in selectedCity and highlights it. The
 * save button writes the selection into the previous back stack entry's savedStateHandle and then
 * pops this screen. The back arrow pops without writing anything.
 */
package com.elmeren.generator.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import com.elmeren.generator.data.CityData
import com.elmeren.generator.data.CityItem
import com.elmeren.generator.ui.theme.primaryBlue

@Composable
fun CityPickerScreen(navController: NavController) {
    // Both values use remember, so they survive recomposition but not a configuration change or
    // leaving the screen.
    var searchQuery by remember { mutableStateOf("") }
    // The selection is not cleared when the query changes, so a city hidden by the filter can
    // still be saved.
    var selectedCity by remember { mutableStateOf<CityItem?>(null) }
    val listState = rememberLazyListState()

    // Keyed on searchQuery, so filtering reruns only when the query text changes, not on every
    // recomposition.
    val filteredCities = remember(searchQuery) {
        // Trimming and lowercasing make "  Bei " match the same cities as "bei".
        val q = searchQuery.trim().lowercase()
        // An empty or whitespace-only query shows the full list unfiltered.
        if (q.isEmpty()) CityData.cities
        else CityData.cities.filter { city ->
            city.name.lowercase().contains(q) || nameContains(city.name, q)
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // ===== 顶部栏 =====
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .background(Color(0xFF1E3A5F))
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // 返回按钮
            Icon(
                Icons.Default.ArrowBack,
                contentDescription = "返回",
                modifier = Modifier.size(48.dp).clickable { navController.popBackStack() },
                tint = Color.White
            )

            // 搜索输入框
            BasicTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                textStyle = TextStyle(
                    color = Color.White, fontSize = 16.sp
                ),
                singleLine = true,
                cursorBrush = SolidColor(Color.White),
                decorationBox = { innerTextField ->
                    Box(contentAlignment = Alignment.TopStart) {
                        // The hint shows only while the field is empty. It is drawn before
                        // innerTextField, so the typed text and cursor appear on top of it.
                        if (searchQuery.isEmpty()) {
                            Text("城市名字或拼音...",
                                color = Color.White.copy(alpha = 0.6f),
                                fontSize = 16.sp
                            )
                        }
                        innerTextField()
                    }
                }
            )

            // 保存按钮
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(primaryBlue)
                    .clickable {
                        // With no selection the tap does nothing and the screen stays open.
                        selectedCity?.let { city ->
                            navController.previousBackStackEntry?.savedStateHandle?.set(
                                "selected_city",
                                city.name + "\t" + city.prefix + "\t" + city.heads7.joinToString("|")
                            )
                            // Runs after the value is set, so the previous entry already holds
                            // "selected_city" when it returns to the top. If there is no previous
                            // entry, nothing is stored, but the pop still happens.
                            navController.popBackStack()
                        }
                    }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text("保存", color = Color.White, fontSize = 15.sp)
            }
        }

        // ===== 城市列表 =====
        LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
            // isSelected is computed here with ==, outside the item lambda, so each row's
            // highlight follows the current selectedCity.
            filteredCities.forEach { city ->
                val isSelected = selectedCity == city
                // Lazy list keys must be unique, so two cities with the same name would break the
                // list.
                item(key = city.name) {
                    Text(
                        city.name,
                        color = if (isSelected) Color.White else Color.Unspecified,
                        fontSize = 16.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(if (isSelected) primaryBlue else Color.Transparent)
                            .clickable { selectedCity = city }
                            .padding(horizontal = 16.dp, vertical = 12.dp)
                    )
                }
            }
        }
    }
}

/** 简化的匹配：仅判断城市名是否包含查询内容 */
private fun nameContains(name: String, q: String): Boolean {
    // Unlike the caller's first check, this compares the original name without lowercasing it.
    return name.contains(q)
}
