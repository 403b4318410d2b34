package com.zenmelix.app.ui.components
