package com.valdavio.keystore.localkek
