<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=utf-8">
<meta name="viewport" content="initial-scale=%sss%">
<script type="text/javascript">
function show_title(){
	document.getElementById('start').style.display = 'inline';
	document.getElementById('exit').style.display = 'inline';
}
function exam_start(){
	window.demo.starttimer(3);
}
function exam_close(){
}
function get_answer(){
	var rows = document.getElementsByName('answer_wsj');
	for (var i = 0; i < rows.length; i++) {
		if (rows[i].checked) {
			window.demo.clickOnAndroid(101 + i);
			return;
		}
	}
	window.demo.clickOnAndroid(404);
}
function oktimer(){
	alert('時間到。');
}
</script>
</head>
<body>
<h2>%exam_title%</h2>
<p>%question%</p>
<form>
%answer_part%<label><input type="radio" name="%answer_idx%"> %answer%%right_answer%</label><br>
%answer_part%
</form>
<p>
<button id="start" style="display:none" onclick="exam_start()">開始</button>
<button onclick="window.demo.pausetimer()">暫停</button>
<button onclick="window.demo.resumetimer()">繼續</button>
<button id="exit" style="display:none" onclick="exam_close()">離開</button>
</p>
</body>
</html>
