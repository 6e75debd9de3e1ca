<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=utf-8">
<meta name="viewport" content="initial-scale=%sss%">
<script type="text/javascript">
function play_btn(i){
	window.demo.clickOnAndroid(1000 + i);
}
</script>
</head>
<body>
%reportbody%
</body>
</html>
